package ro.gallario.app

/** One item of a stock count; qty is null until counted. */
internal data class CountLine(
    val itemId: Long, val name: String, val unit: String,
    val qty: Double?, val countedAt: Long, val countedBy: String
)
