/*
 * Pairs a category name with an integer count, compared by value.
 */
package ro.gallario.app

data class Category(val name: String, val count: Int)
