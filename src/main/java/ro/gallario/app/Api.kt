/*
 * Sends JSON requests to the saved server through a shared OkHttp client and returns the parsed
 * response body, running on the IO dispatcher. Each call joins the base address and path, and adds
 * the bearer token and session headers only when they are non-empty. It turns HTTP error statuses,
 * invalid addresses and I/O failures into ApiException. Non-2xx responses keep the server's error
 * text and status code, and the other two cases use code 0. The stream client shares the main
 * client's pool and settings but has no read timeout.
 */
package ro.gallario.app

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Thin HTTP client returning JSON responses.
 * The stream client is a sibling of the main client without a read timeout.
 */
object Api {
    val client = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    val stream = client.newBuilder()
        .readTimeout(0, TimeUnit.SECONDS)   // no read timeout
        .build()

    private val JSON = "application/json; charset=utf-8".toMediaType()

    suspend fun call(
        prefs: Prefs,
        method: String,
        path: String,
        body: JSONObject? = null,
        session: String? = null,       // sent as X-Pos-Session when present
        baseUrl: String? = null,       // overrides the saved server address
    ): JSONObject = withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder().url((baseUrl ?: prefs.serverUrl) + path).apply {
                if (prefs.token.isNotEmpty()) header("Authorization", "Bearer ${prefs.token}")
                if (!session.isNullOrEmpty()) header("X-Pos-Session", session)
                // GET sends no body. Every other method sends the given JSON, or an empty object
                // when none is given, because OkHttp rejects a null body for methods such as POST.
                method(method, if (method == "GET") null else (body ?: JSONObject()).toString().toRequestBody(JSON))
            }.build()
            client.newCall(req).execute().use {
                val text = it.body?.string()
                // An empty or non-JSON body becomes an empty object. A failed response then falls
                // back to "Error <code>", and a successful one returns {}.
                val json = runCatching { JSONObject(text ?: "") }.getOrDefault(JSONObject())
                if (!it.isSuccessful) throw ApiException(
                    json.optString("error", "Error ${it.code}"), it.code
                )
                json
            }
        } catch (e: ApiException) {
            throw e
        } catch (e: IllegalArgumentException) {
            // Request.Builder.url throws this when the joined address is not a valid HTTP URL.
            throw ApiException("The server address is not valid", 0)
        } catch (e: IOException) {
            throw ApiException("Cannot reach the server. Check the internet connection.", 0)
        }
    }
}
