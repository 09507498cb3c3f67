/*
 * Holds one chosen option of a sent line and its quantity.
 */
package ro.gallario.app

data class SentOpt(val name: String, val qty: Int)
