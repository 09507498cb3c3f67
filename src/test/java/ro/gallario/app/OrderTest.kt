/*
 * Drives the waiter's order screen with Compose test actions and checks the results in two places:
 * on screen, and through a second signed-in device that other() builds on the same server. Each
 * screen test signs in, then opens or selects a table. It taps through categories, options and the
 * cart, then sends a round or answers a message. The helpers scroll, pick, last and gone reach
 * nodes in lazy lists and overlays. Moving stub.now forward lets the tests run out take-over
 * timers without waiting. The last test calls crossSellsFor and CartLine pricing directly, without
 * a screen.
 */
package ro.gallario.app

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config

/** The waiter's order screen: tables, products, options, the cart, shared tables and messages. */
class OrderTest : AppTest() {
    /**
     * onActivity runs the block before it returns, so v is set by the time the !! is reached, and
     * the instance is the one the screen itself uses.
     */
    private fun vm(): Vm { var v: Vm? = null; scenario.onActivity { v = ViewModelProvider(it)[Vm::class.java] }; return v!! }

    // Another device signed in with the PIN: a call with its token and session.
    private fun other(pin: String): (String, String, JSONObject?) -> JSONObject {
        // Pairs a fresh device with the seeded pairing code; the name carries the PIN only so the
        // devices stay apart.
        val token = http("POST", "/pair", JSONObject().put("code", "482913").put("name", "Other $pin")).getString("token")
        // Sign-in needs the token just issued, so the session belongs to that device.
        val s = http("POST", "/pos/signin", JSONObject().put("pin", pin), token).getString("session")
        // Every call through the returned lambda carries both token and session, so a test can act
        // as another staff member while the app runs.
        return { m, path, body -> http(m, path, body, token, s) }
    }

    /**
     * Looks the node up through see with the same substring flag, so a partial label such as "ADD
     * ·" also works.
     */
    private fun tap(text: String, substring: Boolean = false) = see(text, substring).performClick()

    // Scrolls lazy list n (0 the tables, 1 the products, 2 the order) to a text; the narrow grid shows few rows.
    private fun scroll(text: String, list: Int = 1) {
        // Index list needs list + 1 scrollable containers; the order list (2) exists only once the
        // order pane is shown, so this waits for it.
        compose.waitUntil(10_000) { compose.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().size > list }
        // hasText(text, true) matches a substring, so labels with counts or prices around the text
        // still match.
        compose.onAllNodes(hasScrollToNodeAction())[list].performScrollToNode(hasText(text, true))
    }

    /**
     * Always scrolls the products list, which is why it serves for category tiles and "‹
     * CATEGORIES" as well as products.
     */
    private fun pick(text: String) { scroll(text); tap(text) }

    /**
     * The unmerged tree exposes text inside buttons; the last match is taken because several nodes
     * can carry the same text, and an empty match fails on index -1.
     */
    private fun last(text: String) = compose.onAllNodes(hasText(text), useUnmergedTree = true).let {
        it[it.fetchSemanticsNodes().size - 1]
    }

    /**
     * Waits for no node to contain the text, substring included; a timeout throws and fails the
     * test.
     */
    private fun gone(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text, true), useUnmergedTree = true).fetchSemanticsNodes().isEmpty()
    }

    // Signs Ana in and opens a table from the new-table sheet.
    private fun openTable(number: String, allergy: String?) {
        launch(); signIn("1111", "SETTINGS")
        compose.onNodeWithContentDescription("New table").performClick()
        see("NEW TABLE")
        // onNode needs exactly one match, so the sheet must have a single text field, which takes
        // the table number.
        compose.onNode(hasSetTextAction()).performTextInput(number)
        // A null allergy skips the chip, so the table opens with none.
        allergy?.let { tap(it) }
        tap("OPEN TABLE")
        see("CATEGORIES")
    }

    // The stand-in's table ids: t1 is Radu's table 12 (seed), t2 the first table opened here.
    @Test fun openTableAddNoteQuantitySend() {
        // The NUTS allergy is read back from the kitchen ticket at the end of the test.
        openTable("5", "NUTS")
        // Two taps of the same plain product must merge into one line of quantity 2, as the
        // assertion below checks.
        pick("SOUPS"); pick("Tomato Soup"); pick("Tomato Soup")
        pick("‹ CATEGORIES"); pick("COFFEE"); pick("Espresso")
        // Espresso has an optional group with a maximum of 1, so it opens the options sheet
        // instead of adding at once.
        see("optional · up to 1", true)
        // The add button's label ends with the price, hence the substring match.
        tap("Oat milk"); tap("ADD ·", true)
        // 2 soups + 1 espresso = 3 new.
        see("3 new", true)
        // The same product without options and notes is one line.
        assertEquals(listOf(2, 1), vm().cart.map { it.qty })
        tap("ORDER ›"); see("ADDING NOW · NOT SENT YET")
        scroll("+ NOTE", 2)
        // The first "−" belongs to the soup line, the first in the cart: 2 becomes 1, so the count
        // drops to 2 new.
        compose.onAllNodes(hasText("−"), useUnmergedTree = true)[0].performClick()
        see("2 new", true)
        // The first "+ NOTE" is again the soup's, which is why the note sheet is titled for Tomato
        // Soup.
        compose.onAllNodes(hasText("+ NOTE"), useUnmergedTree = true)[0].performClick()
        see("NOTE · TOMATO SOUP")
        tap("extra hot"); tap("SAVE NOTE")
        see("NOTE: extra hot")
        tap("SEND ORDER")
        // Soup and espresso go to different departments, so one round yields a kitchen ticket and
        // a bar ticket.
        see("ROUND 1", true); see("KITCHEN · SENT"); see("BAR · SENT")
        see("CASH IN")
        // The kitchen got the lines as sent; its accept shows on the round.
        val dan = other("3333")
        // Picks table 5's ticket out of all live tickets; first throws if the kitchen has none for
        // it.
        val k = dan("GET", "/pos/tickets", null).getJSONArray("tickets").let { a ->
            (0 until a.length()).map { a.getJSONObject(it) }.first { it.getInt("tableNumber") == 5 }
        }
        // Index 0 is the soup: the espresso sits on the bar ticket, not here.
        val l = k.getJSONArray("lines").getJSONObject(0)
        // Expected: the quantity is 1 after the "−", the note is as saved, and the NUTS chip
        // reaches the ticket as the lower-case array ["nuts"].
        assertEquals("Tomato Soup 1 extra hot [\"nuts\"]", "${l.getString("name")} ${l.getInt("qty")} ${l.getString("note")} ${k.getJSONArray("allergies")}")
        // The accept is made outside the app, so the screen can only reach PREPARING through the
        // server's pushed change.
        dan("POST", "/pos/tickets/${k.getString("id")}/accept", JSONObject())
        see("KITCHEN · PREPARING")
    }

    /**
     * The wide landscape layout shows categories, products and the order together, so plain taps
     * are used without pick.
     */
    @Test @Config(qualifiers = "w1280dp-h800dp-land") fun allergyFreeOptionsCrossSellSearch() {
        openTable("7", "GLUTEN")
        // With the filter on, products holding the table's allergen stay listed but faded.
        tap("MAINS"); tap("ALLERGY-FREE")
        see("Faded", true)
        tap("Beef Burger")
        // Choosing a faded product asks for confirmation first.
        see("CONTAINS GLUTEN"); tap("ADD ANYWAY")
        see("required · choose 1 · nothing chosen yet")
        // 42 lei is the price before options; adding stays disabled until the required group has a
        // choice.
        compose.onNodeWithText("ADD · 42 LEI").assertIsNotEnabled()
        tap("Medium"); tap("Cheddar")
        // Medium and Cheddar together add 4 lei: 42 + 4 = 46.
        tap("ADD · 46 LEI")
        // Burger's cross-sells: fries and beer; the cake is out of stock.
        see("GOES WELL WITH"); see("Craft Beer")
        // The count is 0, so the out-of-stock cake does not show anywhere on screen, cross-sell
        // row included.
        assertEquals(0, compose.onAllNodes(hasText("Chocolate Cake")).fetchSemanticsNodes().size)
        tap("French Fries"); tap("Garlic mayo"); tap("ADD · 16 LEI")
        see("2 NEW")
        // The first text field is the product search.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("soup")
        see("2 FOUND"); see("Chicken Soup")
        tap("SEND ORDER"); see("ROUND 1", true)
        // Index 1 assumes this round's ticket for table 7 is the second live ticket.
        val lines = other("3333")("GET", "/pos/tickets", null).getJSONArray("tickets").getJSONObject(1).getJSONArray("lines")
        // joinToString's default ", " separator, with the options in the order they were chosen.
        assertEquals("Medium, Cheddar", lines.getJSONObject(0).getJSONArray("options").let { a -> (0 until a.length()).joinToString { a.getJSONObject(it).getString("name") } })
    }

    @Test fun addRefusalsAndTableTakenOver() {
        openTable("5", null)
        pick("DESSERTS"); pick("Chocolate Cake")
        // An out product cannot be added; its refusal comes up as a message that names it.
        tap("Chocolate Cake cannot be added until it is back.")
        pick("‹ CATEGORIES"); pick("MAINS"); pick("Catch of the Day")
        // A product with no price is refused in the same way.
        tap("Catch of the Day cannot be ordered until its price is known.")
        // Radu asks to take the table over; nobody refuses before the time runs out.
        val radu = other("2222")
        // t2 is the table this test just opened.
        radu("POST", "/pos/tables/t2/requests", JSONObject().put("kind", "takeover"))
        // Only the prefix "0:" is fixed because the countdown's seconds keep changing.
        see("RADU WANTS TO TAKE OVER TABLE 5"); see("Accepted automatically in 0:", true)
        // 61 s ahead puts the server's clock past the request's time limit.
        stub.now = { System.currentTimeMillis() + 61_000 }
        // Tapping the message dismisses it.
        tap("TABLE 5 WAS TAKEN OVER")
        gone("TABLE 5 WAS TAKEN OVER")
        // Dismissed stays dismissed when the tables reload.
        radu("POST", "/pos/tables", JSONObject().put("number", 9).put("people", 2))
        compose.waitUntil(10_000) { vm().tables.size == 3 }
        assertEquals(0, compose.onAllNodes(hasText("TABLE 5 WAS TAKEN OVER")).fetchSemanticsNodes().size)
        // The table now belongs to someone else, so the product tap is refused and the cart stays
        // empty.
        pick("Mici")
        see("Join the table or take it over to add products.")
        assertEquals(emptyList<CartLine>(), vm().cart)
    }

    @Test @Config(qualifiers = "w1280dp-h800dp-land") fun joinSharedCartLastOneSends() {
        launch(); signIn("1111", "SETTINGS")
        // Table tiles appear only once tables have loaded, so the click waits for them.
        compose.waitUntil(10_000) { vm().tables.isNotEmpty() }
        compose.onNodeWithContentDescription("Table 12").performClick()
        see("TABLE 12 IS RADU'S"); tap("JOIN")
        see("JOIN asked")
        val radu = other("2222")
        // Index 0 of the owner's incoming requests is the join just asked.
        val q = radu("GET", "/pos/tables", null).getJSONObject("requests").getJSONArray("incoming").getJSONObject(0)
        radu("POST", "/pos/requests/${q.getString("id")}/answer", JSONObject().put("accept", true))
        tap("YOU JOINED TABLE 12")
        see("ANA · you")
        tap("SOUPS"); tap("Tomato Soup")
        // Takes the last node whose text is exactly "+", relying on it being the soup line's
        // stepper; 1 becomes 2.
        see("+ NOTE"); scroll("+ NOTE", 2); last("+").performClick()
        see("2"); tap("+ NOTE"); tap("no cream"); tap("SAVE NOTE")
        see("NOTE: no cream")
        // DONE marks this waiter ready; the send waits on the other waiter.
        tap("DONE · MY PART IS READY"); see("WAITING FOR RADU")
        // Undo must bring the DONE button back.
        tap("UNDO DONE", true); see("DONE · MY PART IS READY")
        // The owner is now ready through the API and this waiter is not, which makes this waiter
        // the last one.
        radu("POST", "/pos/tables/t1/ready", JSONObject().put("ready", true))
        see("You are the last one", true)
        // Table 12 already holds round 1 from the seed, so this send is round 2.
        tap("SEND ORDER"); see("ROUND 2", true)
        // rounds[1] is the round just sent, and its first line is the soup with quantity 2 and the
        // note.
        val l = radu("GET", "/pos/tables/t1", null).getJSONObject("table").getJSONArray("rounds").getJSONObject(1).getJSONArray("lines").getJSONObject(0)
        assertEquals("Tomato Soup 2 no cream", "${l.getString("name")} ${l.getInt("qty")} ${l.getString("note")}")
    }

    @Test fun takeOverGoesThroughWhenTimeRunsOut() {
        launch(); signIn("1111", "SETTINGS")
        compose.waitUntil(10_000) { vm().tables.isNotEmpty() }
        compose.onNodeWithContentDescription("Table 12").performClick()
        tap("TAKE OVER"); see("TAKE OVER asked")
        // Only time passes here, nobody answers, and the take-over still goes through.
        stub.now = { System.currentTimeMillis() + 61_000 }
        see("TABLE 12 IS YOURS"); see("Taken over from Radu. Everything ordered stays on the table.")
        // The seeded table's contents stay: 3 products sent and 2 people.
        see("3 products sent", true); see("2 people")
    }

    @Test fun ownTableThenRequestCallAndStockMessages() {
        // PIN 2222 owns table 12, so its order opens straight away.
        launch(); signIn("2222", "SETTINGS")
        compose.waitUntil(10_000) { vm().tables.isNotEmpty() }
        compose.onNodeWithContentDescription("Table 12").performClick()
        // The narrow layout needs ORDER › to show the order pane with the seeded round.
        tap("ORDER ›"); see("ROUND 1", true); see("KITCHEN · SENT")
        // Ana asks to join, the kitchen calls Radu and marks a product out: one message at a time.
        other("1111")("POST", "/pos/tables/t1/requests", JSONObject().put("kind", "join"))
        val dan = other("3333")
        // Index 0 is taken to be table 12's kitchen ticket.
        val k = dan("GET", "/pos/tickets", null).getJSONArray("tickets").getJSONObject(0).getString("id")
        dan("POST", "/pos/tickets/$k/call", JSONObject())
        // p3 is the product the stock message later names, Tomato Soup.
        dan("POST", "/pos/out", JSONObject().put("productId", "p3").put("out", true))
        // The three messages queue: the join shows first, then the call, then the stock message.
        see("ANA WANTS TO JOIN TABLE 12"); tap("ACCEPT")
        see("2 waiters", true)
        see("THE KITCHEN IS CALLING"); see("Please come to the kitchen regarding Table 12.")
        // Replies that the waiter will come in 2 minutes.
        tap("2 MIN")
        // Until the reply reaches the stand-in, a reload may bring the call back over the stock message.
        val call = { dan("GET", "/pos/tickets", null).getJSONArray("tickets").getJSONObject(0).getJSONObject("call") }
        // Polls the server until the reply is recorded, before the stock message is tapped.
        until { !call().isNull("minutes") }
        tap("No more Tomato Soup.")
        gone("No more Tomato Soup.")
        // The reply keeps the replying waiter's name and the 2 minutes.
        assertEquals("Radu 2", call().let { "${it.getString("repliedBy")} ${it.getInt("minutes")}" })
    }

    @Test fun crossSellAndCartLineRules() {
        // Each product's id doubles as its name; the defaults give price 10 and in stock.
        fun p(id: String, cs: List<String> = emptyList(), price: Double? = 10.0, out: Boolean = false) =
            Product(id, id, "c", null, "kitchen", price, emptyList(), out, crossSells = cs)
        val a = p("a", listOf("c", "b", "d", "x")); val b = p("b", listOf("e", "c", "g"))
        val cat = Catalog(products = listOf(a, b, p("c"), p("d", out = true), p("e", price = null), p("g")))
        fun line(x: Product) = CartLine(x.id, x, 1, emptyMap())
        // Deduped, without what is in the cart, unknown or not orderable; the catalog's list wins.
        assertEquals(listOf("c", "g"), crossSellsFor(listOf(line(a.copy(crossSells = emptyList())), line(b)), cat).map { it.id })
        // With limit 1, only the first of c, g is kept.
        assertEquals(listOf("c"), crossSellsFor(listOf(line(a), line(b)), cat, limit = 1).map { it.id })
        // An empty cart gives no cross-sells.
        assertEquals(emptyList<Product>(), crossSellsFor(emptyList(), cat))
        val g = Group("g", "G", 0, 3, listOf(Opt("o1", "One", 2.5), Opt("o2", "Two", 1.0)))
        // Choice keys are "group|option" mapped to counts; o2 has a count of 0.
        val cl = CartLine("k", p("s").copy(groups = listOf(g)), 3, mapOf("g|o2" to 0, "g|o1" to 2))
        // The zero-count o2 is left out of chosen.
        assertEquals(listOf("o1"), cl.chosen.map { it.second.id })
        // unit = 10 + 2 × 2.5 = 15; total = 15 × 3 = 45.
        assertEquals(15.0 to 45.0, cl.unit to cl.total)
        // A null price counts as 0: unit = 0 + 5, × 1 = 5.0.
        assertEquals(5.0, cl.copy(product = cl.product.copy(price = null), qty = 1).total, 0.0)
    }
}
