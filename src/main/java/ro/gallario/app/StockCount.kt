package ro.gallario.app

/** A stock count and its lines. */
internal data class StockCount(
    val id: String,
    val number: Int,
    val zoneName: String?,
    val status: String,
    val startedAt: Long,
    val lines: List<CountLine>,
)
