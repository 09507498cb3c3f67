package ro.gallario.app

/** What a spoken command asked for, with the matching products. */
data class StockAsk(
    val transcript: String,
    val action: String,
    val candidates: List<StockProduct>,
    val certain: Boolean,
) {
    /**
     * True only when action is exactly "unavailable"; every other action gives false.
     */
    val out: Boolean get() = action == "unavailable"
}
