/*
 * Tests the kitchen and bar station screens against the ticket the stub already holds for table
 * 12. Other staff act through their own paired devices over HTTP. The tests cover accept, call and
 * done, refusal with a reason and out-of-stock, a new round's arrival and print queueing, and
 * kitchen requests.
 */
package ro.gallario.app

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The kitchen and bar stations: tickets, printing, out of stock, calls and the kitchen's requests. */
class StationTest : AppTest() {
    // Another device signed in with the PIN: its token and session.
    private fun other(pin: String): Pair<String, String> {
        // Pairs a new device named after the PIN and returns its token with a session for that
        // PIN.
        val token = http("POST", "/pair", JSONObject().put("code", "482913").put("name", "Other $pin")).getString("token")
        return token to http("POST", "/pos/signin", JSONObject().put("pin", pin), token).getString("session")
    }

    /**
     * Counts the matches first and then takes the last one; with no match, the index -1 fails.
     */
    private fun last(text: String) = compose.onAllNodes(hasText(text), useUnmergedTree = true).fetchSemanticsNodes().size.let {
        compose.onAllNodes(hasText(text), useUnmergedTree = true)[it - 1]
    }

    private fun gone(text: String, substring: Boolean = false) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text, substring), useUnmergedTree = true).fetchSemanticsNodes().isEmpty()
    }

    @Test fun kitchenAcceptCallDone() {
        launch()
        signIn("3333", "KITCHEN")
        see("TABLE 12")
        see("ALLERGIES: GLUTEN", substring = true)
        see("ACCEPT").performClick()
        see("IN PROGRESS")
        see("CALL WAITER").performScrollTo().performClick()
        see("CALL").performClick()
        see("NO ANSWER YET", substring = true)
        // Radu answers on his device.
        val (token, s) = other("2222")
        // Takes the first call listed for the waiter, which the test expects to be the one just
        // made.
        val call = http("GET", "/pos/tables", null, token, s).getJSONArray("calls").getJSONObject(0)
        http("POST", "/pos/calls/${call.getString("id")}/reply", JSONObject().put("minutes", 2), token, s)
        // The reply's minutes and the replying waiter's name show on the ticket.
        see("RADU IS COMING IN 2 MIN")
        see("DONE").performScrollTo().performClick()
        see("No tickets right now", substring = true)
        see("PAST TICKETS").performClick()
        see("DONE ", substring = true)
    }

    @Test fun barRefusesAndMarksOut() {
        launch()
        signIn("4444", "BAR")
        see("TABLE 12")
        see("REFUSE").performClick()
        see("REFUSE TABLE 12")
        see("TOO BUSY").performClick()
        see("Lemonade").performScrollTo().performClick()
        // REFUSE shows on both the ticket and the dialog, and the dialog's confirm is the last
        // match.
        last("REFUSE").performClick()
        // Radu's device sees the refusal with its reason.
        val (token, s) = other("2222")
        // Reads table t1's first round from the waiter's device and picks the bar department's
        // entry.
        val bar = {
            val depts = http("GET", "/pos/tables/t1", null, token, s).getJSONObject("table").getJSONArray("rounds").getJSONObject(0).getJSONArray("depts")
            (0 until depts.length()).map { depts.getJSONObject(it) }.first { it.getString("dept") == "bar" }
        }
        // The refusal reaches the server asynchronously, so the check polls until the status turns
        // to refused.
        until { bar().getString("status") == "refused" }
        assertEquals("refused TOO BUSY", bar().let { it.getString("status") + " " + it.getString("reason") })
        // The count shows one product out after the refusal, and BACK IN STOCK empties the list.
        see("OUT OF STOCK · 1").performClick()
        see("BACK IN STOCK").performClick()
        see("Nothing is out of stock.")
    }

    @Test @Config(qualifiers = "w1280dp-h800dp-land") fun sentRoundArrivesAndPrints() {
        launch()
        signIn("3333", "KITCHEN")
        see("TABLE 12")
        val (token, s) = other("2222")
        // Two Tomato Soups with a note, sent as a new round, arrive as "2 × Tomato Soup".
        val line = JSONObject().put("productId", "p3").put("qty", 2).put("note", "no salt")
        http("POST", "/pos/tables/t1/rounds", JSONObject().put("lines", JSONArray().put(line)), token, s)
        see("2 × Tomato Soup")
        var i = 0
        // Finds the new ticket's position in the Vm's ticket list and uses it to pick that
        // ticket's PRINT button, on the assumption that the buttons follow the same order.
        scenario.onActivity { a -> i = ViewModelProvider(a)[Vm::class.java].tickets.indexOfFirst { t -> t.lines.any { it.name == "Tomato Soup" } } }
        compose.onAllNodes(hasText("PRINT"), useUnmergedTree = true)[i].performClick()
        // The ticket's HTML goes to a hidden WebView (Robolectric's WebView gives no print adapter, so no further).
        val web = printing().last()
        // The HTML handed to the WebView is read back from its shadow.
        val html = shadowOf(web).lastLoadDataWithBaseURL.data
        assertTrue(html.contains("<p class=l>2 x Tomato Soup</p><p class=s>NOTE: no salt</p>"))
        assertTrue(html.contains("ALLERGIES: gluten"))
        assertTrue(html, html.contains("<p>Table: 12 · Waiter: Radu</p>"))
        // The other ticket printed before the first page finishes: the first stays held until its own page does.
        compose.onAllNodes(hasText("PRINT"), useUnmergedTree = true)[1 - i].performClick()
        val next = printing().last()
        // The second page's finish is fired by hand; afterwards the first WebView is still held
        // while the second is gone.
        next.webViewClient.onPageFinished(next, null)
        assertTrue(web in printing() && next !in printing())
    }

    @Test fun kitchenGetsTheRequest() {
        launch()
        signIn("3333", "KITCHEN")
        see("TABLE 12")
        val (token, _) = other("4444")
        // The request is sent with the device token only, without a session.
        http("POST", "/requests", JSONObject().put("productId", "p2").put("quantity", 3), token)
        see("French Fries × 3")
        see("GOT IT").performClick()
        gone("French Fries × 3")
        // Polls until the server lists no open requests, since GOT IT reaches it asynchronously.
        until { http("GET", "/requests/open", null, token).getJSONArray("requests").length() == 0 }
        assertEquals(0, http("GET", "/requests/open", null, token).getJSONArray("requests").length())
    }
}
