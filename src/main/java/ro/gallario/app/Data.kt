/*
 * Shared helpers: gram formatting, null-tolerant JSONArray mapping, and pairing that tries
 * candidate server base URLs in order.
 */
package ro.gallario.app

import org.json.JSONArray
import org.json.JSONObject

const val DEFAULT_SERVER = "services.pos.example"

/** Grams: one decimal under 10 g, whole grams from 10 g up (200, not 200.3). */
fun grams(g: Double): String {
    // From 10 g up, round to whole grams, e.g. 200.3 becomes "200".
    if (g >= 10) return Math.round(g).toString()
    // Below 10 g, round to one decimal: 4.96 → 5.0 → "5", and 3.24 → "3.2".
    return (Math.round(g * 10) / 10.0).toString().removeSuffix(".0")
}

// --- JSON helpers ---

internal fun <T> JSONArray?.list(f: (JSONObject) -> T): List<T> {
    // A null array gives an empty list rather than throwing.
    if (this == null) return emptyList()
    val out = ArrayList<T>()
    for (i in 0 until length()) out.add(f(getJSONObject(i)))
    return out
}

internal fun JSONArray?.strings(): List<String> {
    if (this == null) return emptyList()
    return (0 until length()).map { getString(it) }
}

@Throws(ApiException::class)
suspend fun pairAt(prefs: Prefs, typed: String, body: JSONObject): Pair<String, JSONObject> {
    val trimmed = typed.trim().trimEnd('/')
    // A typed scheme is used as given; local-network hosts try HTTP first, and all others try
    // HTTPS first.
    val candidates = if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) listOf(trimmed)
    else if (Regex("^(localhost|127\\.|10\\.|192\\.168\\.|172\\.(1[6-9]|2\\d|3[01])\\.|[^/:]+\\.local(:|$))").containsMatchIn(trimmed))
        listOf("http://$trimmed", "https://$trimmed")
    else listOf("https://$trimmed", "http://$trimmed")  // no scheme: HTTPS first
    var lastNet: ApiException? = null
    for (base in candidates) {
        try {
            return base to Api.call(prefs, "POST", "/pair", body, baseUrl = base)
        } catch (e: ApiException) {
            // Code 0 means the call never got an answer, so the next candidate is tried; any other
            // code is rethrown at once.
            if (e.code == 0) { lastNet = e } else throw e
        }
    }
    throw lastNet ?: ApiException("Cannot reach the server. Check the internet connection.", 0)
}
