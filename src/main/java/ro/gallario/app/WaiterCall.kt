package ro.gallario.app

/** A call for a department at a table, listing the allergies to mention. */
data class WaiterCall(val id: String, val dept: String, val table: Int, val allergies: List<String>)
