/*
 * Holds a closed table's number, total, method string, tip and Long "at" value.
 */
package ro.gallario.app

data class ClosedInfo(val table: Int, val total: Double, val method: String, val tip: Double, val at: Long)
