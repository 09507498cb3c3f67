package ro.gallario.app

/**
 * Private, so only code in this file can use it.
 */
private data class CountLine(
    val itemId: Long, val name: String, val unit: String,
    val qty: Double?, val countedAt: Long, val countedBy: String
)
