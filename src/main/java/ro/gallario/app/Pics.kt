package ro.gallario.app

import android.graphics.BitmapFactory
import android.util.LruCache

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

/**
 * Image cache: fetches pictures through the shared OkHttp client, decodes them to ImageBitmap
 * and keeps them in a bounded LRU cache.
 */
object Pics {
    val cache = LruCache<String, ImageBitmap>(120)
    suspend fun load(url: String): ImageBitmap? {
        cache[url]?.let { return it }
        val bmp = withContext(Dispatchers.IO) {
            // Any network or decode exception ends as null.
            runCatching {
                Api.client.newCall(Request.Builder().url(url).build()).execute().use { r ->
                    val bytes = if (r.isSuccessful) r.body?.bytes() else null
                    bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() }
                }
            }.getOrNull()
        }
        // Only successful decodes are cached, so a failed fetch or an undecodable body is retried
        // on the next call instead of being remembered as null.
        if (bmp != null) cache.put(url, bmp)
        return bmp
    }
}
