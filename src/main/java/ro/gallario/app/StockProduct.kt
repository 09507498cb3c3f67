/*
 * Maps a JSON stock entry to an immutable product; a missing id makes getString throw.
 */
package ro.gallario.app

import org.json.JSONObject

data class StockProduct(val id: String, val name: String, val category: String, val out: Boolean) {
    companion object {
        /**
         * A category that is JSON null or absent becomes an empty string.
         */
        fun from(j: JSONObject) = StockProduct(
            j.getString("id"), j.optString("name"),
            if (j.isNull("category")) "" else j.optString("category"), j.optBoolean("out"))
    }
}
