package ro.gallario.app

import org.json.JSONObject

/** A completed stock operation as reported by the server. */
data class StockDone(
    val opId: String,
    val product: String,
    val out: Boolean,
    val detail: String,
    /** The detail text when the stock update failed, otherwise null. */
    val failed: String?,
    val note: String,
) {
    companion object {
        /**
         * Missing fields become empty strings through optString. Without a stock object, detail is
         * empty and failed is null. failed is set only when stock.status is exactly "failed".
         */
        fun from(op: JSONObject, note: String): StockDone {
            val stock = op.optJSONObject("stock")
            return StockDone(
                opId = op.optString("id"),
                product = op.optString("productName"),
                out = op.optString("action") == "unavailable",
                detail = stock?.optString("detail").orEmpty(),
                failed = when (stock?.optString("status")) {
                    "failed" -> stock?.optString("detail")
                    else -> null
                },
                note = note,
            )
        }
    }
}
