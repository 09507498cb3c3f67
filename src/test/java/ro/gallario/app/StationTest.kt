package ro.gallario.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The kitchen and bar stations, stock commands and asking the kitchen (J14-J18). */
class StationTest : AppTest() {
    // Another device signed in with the PIN: its token and session.
    private fun other(pin: String): Pair<String, String> {
        val token = http("POST", "/pair", JSONObject().put("code", "482913").put("name", "Other $pin")).getString("token")
        return token to http("POST", "/pos/signin", JSONObject().put("pin", pin), token).getString("session")
    }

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
        val call = http("GET", "/pos/tables", null, token, s).getJSONArray("calls").getJSONObject(0)
        http("POST", "/pos/calls/${call.getString("id")}/reply", JSONObject().put("minutes", 2), token, s)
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
        last("REFUSE").performClick()
        see("OUT OF STOCK · 1").performClick()
        see("BACK IN STOCK").performClick()
        see("Nothing is out of stock.")
    }

    @Test fun typedStockCommandAndList() {
        launch()
        signIn("3333", "KITCHEN")
        see("STOCK").performClick()
        see("STOCK COMMANDS")
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("no more french fries")
        see("SEND").performClick()
        see("HEARD: “no more french fries”")
        see("OUT OF STOCK")
        see("NEW COMMAND").performClick()
        // From the list: the product is now out, so choosing it offers "we have".
        see("Caesar Salad").performClick()
        see("MARK OUT OF STOCK?")
        see("NO MORE CAESAR SALAD").performClick()
        see("NEW COMMAND")
    }

    @Test fun barAsksTheKitchen() {
        launch()
        signIn("4444", "BAR")
        see("ASK THE KITCHEN").performClick()
        see("French Fries").performClick()
        see("+").performClick()
        see("SEND REQUEST").performClick()
        see("WAITING")
        // The kitchen marks it on its device.
        val (token, _) = other("3333")
        val open = http("GET", "/requests/open", null, token).getJSONArray("requests")
        assertEquals(1, open.length())
        assertEquals(2, open.getJSONObject(0).getInt("quantity"))
        http("POST", "/requests/${open.getJSONObject(0).getString("id")}/done", JSONObject(), token)
        see("THE KITCHEN GOT IT")
        see("GOT IT")
        assertTrue(true)
    }

    @Test fun kitchenGetsTheRequest() {
        launch()
        signIn("3333", "KITCHEN")
        see("TABLE 12")
        val (token, _) = other("4444")
        http("POST", "/requests", JSONObject().put("productId", "p2").put("quantity", 3), token)
        see("French Fries × 3")
        see("GOT IT").performClick()
        gone("French Fries × 3")
        assertEquals(0, http("GET", "/requests/open", null, token).getJSONArray("requests").length())
    }
}
