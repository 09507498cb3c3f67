/*
 * Holds a bill's units together with the amount paid and the paid unit count.
 */
package ro.gallario.app

data class Bill(val units: List<BillUnit>, val paid: Double, val paidUnits: Int)
