package ro.gallario.app

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowLooper

/** The count sheet's save rules, without a screen: a class of its own, so its state writes
 *  off the main thread stay out of the screen tests' JVM. */
class SaveCountTest : AppTest() {
    // saveCount clears only the drafts still equal to what it sent; a failed save keeps them all.
    @Test fun saveCountKeepsDraftsTypedMeanwhileOrNotSaved() {
        val drafts = mutableStateMapOf(101L to "3", 102L to "2,5", 103L to "5")
        var status = 200
        var body = ""
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                body = ex.requestBody.readBytes().decodeToString()
                drafts[102L] = "2,75"   // typed while the save is on its way
                val out = (if (status == 200) """{"id":"c1","lines":[]}""" else """{"error":"Disk full"}""").toByteArray()
                ex.sendResponseHeaders(status, out.size.toLong()); ex.responseBody.use { it.write(out) }
            }
            start()
        }
        val vm = Vm(app).apply { prefs.serverUrl = "http://127.0.0.1:${server.address.port}" }
        val error = mutableStateOf<String?>(null)
        var then = 0
        fun save() = runBlocking {
            saveCount(Mutex(), listOf(101L to "3", 102L to "2,5", 103L to "4"), { then++ }, vm, "c1", drafts,
                mutableStateOf(false), mutableStateOf(null), error)
        }
        save()
        assertEquals("""{"lines":[{"itemId":101,"qty":3},{"itemId":102,"qty":2.5}]}""", body)
        assertEquals(mapOf(102L to "2,75", 103L to "5"), drafts.toMap())
        status = 500; drafts[101L] = "3"
        save()
        assertEquals("Not saved. Disk full", error.value)
        assertEquals(setOf(101L, 102L, 103L), drafts.keys)
        assertEquals(1, then)
        server.stop(0)
        // Compose's notice of these state writes waits on the main thread; left there, it stalls the next test.
        ShadowLooper.idleMainLooper()
    }
}
