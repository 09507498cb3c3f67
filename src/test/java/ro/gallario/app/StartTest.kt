/*
 * Tests the start of a session: the pairing screen and its errors, the scheme order pairAt tries,
 * PIN roles, lock and unpair, unpairing when the server rejects the token, and reconnection of the
 * live event stream. Other devices are simulated by calling the stub server's HTTP API directly
 * with their own token and session.
 */
package ro.gallario.app

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URI
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.shadows.ShadowLooper
import ro.gallario.stub.PosStub

/** Pairing, PIN sign-in, lock and unpair, live updates. */
class StartTest : AppTest() {
    // Radu opens a table on another device.
    private fun openElsewhere(number: Int) {
        // Each call pairs a fresh device with the stub's pairing code and signs in with PIN 2222
        // before opening the table.
        val token = http("POST", "/pair", JSONObject().put("code", "482913").put("name", "Other")).getString("token")
        val s = http("POST", "/pos/signin", JSONObject().put("pin", "2222"), token).getString("session")
        http("POST", "/pos/tables", JSONObject().put("number", number).put("people", 2), token, s)
    }

    /**
     * Waits up to 10 s for a node described as "Table n" to appear.
     */
    private fun table(n: Int) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasContentDescription("Table $n")).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun unpairedDeviceShowsThePairingScreen() {
        launch(paired = false)
        see("Pair this device")
        see("Pairing code")
    }

    @Test fun pairingShowsErrorsThenPairs() {
        launch(paired = false)
        // The text fields are taken in screen order: address, pairing code, then device name.
        val f = compose.onAllNodes(hasSetTextAction())
        // Nothing answers at the first address; the stand-in's is typed without a scheme.
        f[0].performTextReplacement("127.0.0.1:1")
        f[1].performTextReplacement("000000")
        f[2].performTextReplacement("Till 1")
        see("PAIR").performClick()
        see("Cannot reach the server", substring = true)
        f[0].performTextReplacement(stub.url.removePrefix("http://"))
        see("PAIR").performClick()
        see("Wrong pairing code")
        f[1].performTextReplacement("482913")
        see("PAIR").performClick()
        see("Enter your PIN")
        see("SIGN IN")
        compose.onNodeWithText("MANAGER PIN").assertDoesNotExist()
        assertEquals(stub.url, Prefs(app).serverUrl)
        assertEquals("Till 1", Prefs(app).deviceName)
    }

    @Test fun pairTriesPlainHttpFirstOnALocalHostAndKeepsATypedScheme() = runBlocking {
        // Notes the first byte of every connection: 'P' of a plain POST, 0x16 of a TLS hello.
        val server = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
        val seen = CopyOnWriteArrayList<Int>()
        // Accepts each connection, records its first byte and closes it; when close() makes accept
        // throw, runCatching ends the loop.
        thread(isDaemon = true) { runCatching { while (true) server.accept().use { seen += it.getInputStream().read() } } }
        val at = "127.0.0.1:${server.localPort}"
        for ((typed, order) in listOf(at to listOf('P'.code, 0x16), "https://$at" to listOf(0x16))) {
            seen.clear()
            val e = runCatching { pairAt(Prefs(app), typed, JSONObject()) }.exceptionOrNull() as ApiException
            // The server never answers, and the failure carries code 0.
            assertEquals(0, e.code)
            assertEquals(order, seen.distinct())
        }
        server.close()
    }

    @Test fun pinRolesLockAndUnpair() {
        launch()
        // A wrong PIN leaves the PIN screen up with "Wrong PIN".
        signIn("1234", "Wrong PIN")
        signIn("1111", "SETTINGS")
        see("NEW")
        see("SETTINGS").performClick()
        see("LOCK").performScrollTo().performClick()
        // After LOCK, the PIN screen is back, and another PIN signs in to the kitchen screen, from
        // whose settings the device is unpaired.
        signIn("3333", "KITCHEN")
        see("SETTINGS").performClick()
        see("UNPAIR THIS DEVICE").performScrollTo().performClick()
        see("Pair this device")
        assertFalse(Prefs(app).paired)
    }

    @Test fun serverThatForgotTheDeviceUnpairsIt() {
        launch()
        signIn("2222", "SETTINGS")
        table(12)
        // The stand-in restarts on the same port and no longer knows this device's token.
        val port = URI(stub.url).port
        stub.stop()
        stub = PosStub(port).start()
        compose.onNodeWithContentDescription("Table 12").performClick()
        see("Pair this device")
        assertFalse(Prefs(app).paired)
    }

    @Test fun pinOnADeviceTheServerNeverPairedUnpairsIt() {
        // The token "unknown" was never issued by the stub, so the PIN sign-in lands on the
        // pairing screen.
        Prefs(app).apply { serverUrl = stub.url; token = "unknown" }
        launch(paired = false)
        signIn("1111", "Pair this device")
    }

    @Test fun eventsRefreshAndTheStreamReconnects() {
        launch()
        signIn("1111", "SETTINGS")
        see("NEW")
        openElsewhere(7)
        table(7)
        // The connection drops; a table opened meanwhile shows once the stream is back 4 s later.
        Api.stream.dispatcher.cancelAll()
        openElsewhere(8)
        // Advances the main looper by 4 s, the reconnect delay named above.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS)
        table(8)
    }
}
