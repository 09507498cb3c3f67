/*
 * One pending product line in the table's common round, with its scanner.
 */
package ro.gallario.app

data class SharedLine(
    val id: String,
    val byName: String,
    val mine: Boolean,
    val productId: String,
    val name: String,
    val qty: Int,
    val extra: String,
    val note: String,
    val total: Double,
)
