/*
 * Turns one JSON object from the API into an immutable kitchen request, with absent text fields
 * becoming empty and absent numbers becoming zero.
 */
package ro.gallario.app

import org.json.JSONException
import org.json.JSONObject

// Câmpurile null sau omise din API se mapează la "".
data class KitchenReq(
    val id: String,
    val product: String,
    val quantity: Int,
    val from: String,
    val at: Long,
    val doneAt: Long,
    val doneBy: String,
) {
    companion object {
        // null sau omis → ""; altfel valoarea.
        private fun JSONObject.text(key: String): String =
            if (isNull(key)) "" else optString(key)

        /**
         * Only id is mandatory: getString throws JSONException when it is missing; quantity,
         * createdAt and doneAt default to 0, including a null doneAt.
         */
        @Throws(JSONException::class)
        fun from(j: JSONObject): KitchenReq = KitchenReq(
            id = j.getString("id"),
            product = j.text("productName"),
            quantity = j.optInt("quantity", 0),
            from = j.text("deviceName"),
            at = j.optLong("createdAt", 0),
            doneAt = if (j.isNull("doneAt")) 0L else j.optLong("doneAt", 0),
            doneBy = j.text("doneBy"),
        )
    }
}
