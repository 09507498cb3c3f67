package ro.gallario.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import android.provider.MediaStore
import org.robolectric.Shadows.shadowOf

class AdminTest : AppTest() {
    private fun vm(): Vm { var v: Vm? = null; scenario.onActivity { v = ViewModelProvider(it)[Vm::class.java] }; return v!! }

    // Signs the manager in and opens the admin panel.
    private fun openAdmin() {
        launch()
        "9999".forEach { compose.onNodeWithText("$it", useUnmergedTree = true).performClick() }
        compose.waitUntil(10_000) { vm().waiter != null }
        scenario.onActivity { ViewModelProvider(it)[Vm::class.java].adminOpen = true }
        see("ADMIN")
    }

    // Another device's manager session on the stand-in.
    private fun managerCall(method: String, path: String, body: JSONObject? = null): JSONObject {
        val token = http("POST", "/pair", JSONObject().put("code", "482913").put("name", "Other")).getString("token")
        val s = http("POST", "/pos/signin", JSONObject().put("pin", "9999"), token).getString("session")
        return http(method, path, body, token, s)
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

    @Test fun receiptVoidAndZReport() {
        val token = http("POST", "/pair", JSONObject().put("code", "482913").put("name", "Other")).getString("token")
        val s = http("POST", "/pos/signin", JSONObject().put("pin", "9999"), token).getString("session")
        val tables = http("GET", "/pos/tables", null, token, s).getJSONArray("tables")
        val t12 = (0 until tables.length()).map { tables.getJSONObject(it) }.first { it.getInt("number") == 12 }
        http("POST", "/pos/tables/${t12.getString("id")}/pay", JSONObject().put("method", "card"), token, s)
        openAdmin()
        see("#1 · TABLE 12").performClick()
        see("REPRINT").performClick()
        see("VOID").performClick()
        see("YES, VOID").performClick()
        see("VOIDED")
        see("FISCAL").performClick()
        see("X REPORT").performClick()
        see("Z REPORT").performClick()
        see("YES, Z REPORT").performClick()
        see("DAY CLOSED AT", substring = true)
        assertTrue(vm().dayClosedAt > 0)
    }

    @Test fun zPhotoOpensTheCamera() {
        openAdmin()
        see("FISCAL").performClick()
        see("PHOTO OF THE Z REPORT").performClick()
        var action: String? = null; var out: Any? = null
        scenario.onActivity { a ->
            val i = shadowOf(a).nextStartedActivityForResult.intent
            action = i.action; out = i.getParcelableExtra(MediaStore.EXTRA_OUTPUT)
        }
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, action)
        assertEquals("content://ro.gallario.app.files/updates/z.jpg", out.toString())
    }
}
