/*
 * Holds one option with its id, display name and price.
 */
package ro.gallario.app

data class Opt(val id: String, val name: String, val price: Double)
