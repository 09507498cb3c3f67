package ro.gallario.app

import android.app.Activity
import android.provider.MediaStore
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import ro.gallario.stub.ZReport

/** The manager's panel: receipts, the fiscal day and stock counts. */
class AdminTest : AppTest() {
    private fun vm(): Vm { var v: Vm? = null; scenario.onActivity { v = ViewModelProvider(it)[Vm::class.java] }; return v!! }

    private fun settings(pin: String) {
        launch(); signIn(pin, "SETTINGS")
        see("SETTINGS").performClick()
        see("UNPAIR THIS DEVICE").performScrollTo()
    }

    // Signs the manager in and opens the admin panel from Settings.
    private fun openAdmin() {
        settings("9999")
        see("ADMIN").performScrollTo().performClick()
        see("RECEIPTS")
    }

    // Another device's manager session on the stand-in.
    private fun managerCall(method: String, path: String, body: JSONObject? = null): JSONObject {
        val token = http("POST", "/pair", JSONObject().put("code", "482913").put("name", "Other")).getString("token")
        val s = http("POST", "/pos/signin", JSONObject().put("pin", "9999"), token).getString("session")
        return http(method, path, body, token, s)
    }

    // Waits until the printer's newest WebView holds HTML with the text.
    private fun printed(text: String) = until {
        printing().lastOrNull()?.let { shadowOf(it).lastLoadDataWithBaseURL?.data?.contains(text) } == true
    }

    @Test fun nonManagerNeverSeesAdmin() {
        settings("1111")
        assertEquals(0, compose.onAllNodes(hasText("ADMIN"), true).fetchSemanticsNodes().size)
        // Even when asked for, the panel stays shut.
        vm().adminOpen = true
        compose.waitForIdle()
        assertEquals(0, compose.onAllNodes(hasText("RECEIPTS"), true).fetchSemanticsNodes().size)
    }

    @Test fun countSavesOnLeavingTheField() {
        openAdmin()
        see("STOCK COUNTS").performClick()
        see("BAR").performClick()
        see("Lemons")
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("2,5")
        see("NOT SAVED YET")
        compose.onAllNodes(hasSetTextAction())[1].performImeAction()
        see("COUNTED ✓", substring = true)
        val c = managerCall("GET", "/pos/counts").getJSONArray("counts").getJSONObject(0)
        assertEquals(2.5, c.getJSONArray("lines").getJSONObject(0).getDouble("qty"), 0.0)
        // A wrong number stays unsaved with its warning.
        compose.onAllNodes(hasSetTextAction())[2].performTextInput("1.2.3")
        compose.onAllNodes(hasSetTextAction())[2].performImeAction()
        see("NOT A NUMBER")
        see("BACK").performClick()
        see("NEW COUNT")
    }

    @Test fun receiptXZReportsAndPhoto() {
        val token = http("POST", "/pair", JSONObject().put("code", "482913").put("name", "Other")).getString("token")
        val s = http("POST", "/pos/signin", JSONObject().put("pin", "9999"), token).getString("session")
        val tables = http("GET", "/pos/tables", null, token, s).getJSONArray("tables")
        val t12 = (0 until tables.length()).map { tables.getJSONObject(it) }.first { it.getInt("number") == 12 }
        http("POST", "/pos/tables/${t12.getString("id")}/pay", JSONObject().put("method", "card"), token, s)
        openAdmin()
        see("#1 · TABLE 12").performClick()
        see("REPRINT").performClick()
        until { managerCall("GET", "/pos/admin/receipts").getJSONArray("receipts").getJSONObject(0).getInt("reprints") == 1 }
        printed("REPRINT · This is NOT a fiscal receipt.")
        see("VOID").performClick()
        see("YES, VOID").performClick()
        see("VOIDED")
        see("FISCAL").performClick()
        see("X REPORT").performClick()
        printed("The day stays open.")
        see("Z REPORT").performClick()
        see("YES, Z REPORT").performClick()
        see("DAY CLOSED AT", substring = true)
        printed("The day is closed.")
        assertTrue(vm().dayClosedAt > 0)
        // The camera writes the photo into the app's file; the app sends it as a JPEG.
        see("PHOTO OF THE Z REPORT").performClick()
        var request: android.content.Intent? = null
        scenario.onActivity { request = shadowOf(it).nextStartedActivityForResult.intent }
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request!!.action)
        assertEquals("content://ro.gallario.app.files/updates/z.jpg", request!!.getParcelableExtra<android.net.Uri>(MediaStore.EXTRA_OUTPUT).toString())
        ImageIO.write(BufferedImage(2400, 1800, BufferedImage.TYPE_INT_RGB), "jpg", File(app.cacheDir, "z.jpg"))
        scenario.onActivity { shadowOf(it).receiveResult(request, Activity.RESULT_OK, null) }
        val z = (stub.venue.javaClass.getDeclaredField("zReports").apply { isAccessible = true }.get(stub.venue) as List<*>).single() as ZReport
        until { z.photoAt > 0 }
    }
}
