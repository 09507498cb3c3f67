/*
 * Builds a named product group from JSON, keeping each product's id and name pair in array order.
 */
package ro.gallario.app

import org.json.JSONException
import org.json.JSONObject

/** A named group of products, parsed from JSON. */
data class AskGroup(
    val name: String,
    val products: List<Pair<String, String>>,   // id -> name
) {
    companion object {
        @Throws(JSONException::class)
        fun from(j: JSONObject): AskGroup {
            val prods = j.optJSONArray("products")?.let { pa ->
                (0 until pa.length()).map {
                    val p = pa.getJSONObject(it)
                    // A product without "id" throws JSONException. A missing name becomes an empty
                    // string, and a missing products array gives an empty list.
                    p.getString("id") to p.optString("name")
                }
            } ?: emptyList()
            return AskGroup(j.optString("name"), prods)
        }
    }
}
