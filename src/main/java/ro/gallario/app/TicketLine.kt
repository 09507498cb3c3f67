/*
 * Holds one ticket line: product, quantity, extra, note and allergen data, which defaults to empty
 * and not unknown.
 */
package ro.gallario.app

data class TicketLine(
    val productId: String, val name: String, val qty: Int, val extra: String, val note: String,
    val allergens: List<String> = emptyList(), val allergensUnknown: Boolean = false
)
