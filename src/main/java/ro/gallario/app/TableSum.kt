/*
 * Summarises one table: headcount, allergies, product count and total; owner and waiters default
 * to false and empty.
 */
package ro.gallario.app

data class TableSum(val id: String, val number: Int, val people: Int, val allergies: List<String>,
                    val waiterName: String, val mine: Boolean, val products: Int, val total: Double,
                    val owner: Boolean = false, val waiters: List<String> = emptyList())
