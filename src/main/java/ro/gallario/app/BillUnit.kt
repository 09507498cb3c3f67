/*
 * Describes one billable unit by its key, name, extra text and price.
 */
package ro.gallario.app

data class BillUnit(val key: String, val name: String, val extra: String, val price: Double)
