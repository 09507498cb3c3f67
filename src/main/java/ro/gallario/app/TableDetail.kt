/*
 * Groups a table's summary and rounds; cash-in, payment and shared-cart fields default to false,
 * zero, empty or null.
 */
package ro.gallario.app

data class TableDetail(val sum: TableSum, val rounds: List<Round>,
                       val canCashIn: Boolean = false, val blocked: String = "",
                       val paid: Double = 0.0, val left: Double = 0.0,
                       val shared: SharedCart? = null)
