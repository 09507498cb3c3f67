/*
 * Holds a product name and out-of-stock flag, with a nanoTime id.
 */
package ro.gallario.app

data class StockMsg(val name: String, val out: Boolean, val id: Long = System.nanoTime())
