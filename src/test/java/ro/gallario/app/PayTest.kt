/*
 * Drives the payment screen for seeded table 12, whose bill is 82.00 lei, through card, cash,
 * split, discount and protocol. Each test closes with DONE, CASH IN and checks the closing text.
 * Overlays sit on top of the order screen, so tap and field always act on the last matching node.
 */
package ro.gallario.app

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

private const val WIDE = "w1280dp-h800dp-land"

/** The payment screen: methods, tip, cash, split, discount, protocol, pre-note. */
class PayTest : AppTest() {
    // Radu opens the payment of table 12 from its order.
    private fun cashIn(wide: Boolean) {
        launch()
        signIn("2222", "RADU")
        see("12").performClick()
        // The narrow layout shows CASH IN only after ORDER › opens the order pane.
        if (!wide) see("ORDER ›").performClick()
        see("CASH IN").performClick()
        see("PAYMENT · TABLE 12")
    }

    // The last match: overlays are drawn over the order screen.
    private fun tap(text: String) {
        see(text)
        // see waits for the text first; the last match is then scrolled into view, since it may
        // sit below the fold.
        compose.onAllNodes(hasText(text), useUnmergedTree = true).onLast().performScrollTo().performClick()
    }
    private fun pin(p: String) = p.forEach { see("$it").performClick() }
    /**
     * Only scrolls, without clicking, so tests can assert that the button is disabled.
     */
    private fun done() = compose.onNode(hasText("DONE, CASH IN")).performScrollTo()
    // The last text field: the pay screen's, drawn over the order screen.
    private fun field() = compose.onAllNodes(hasSetTextAction()).onLast()

    @Config(qualifiers = WIDE)
    @Test fun cardWithTipClosesTheTable() {
        cashIn(true)
        tap("ONLINE")
        see("Online payment links are not connected yet", substring = true)
        // No online payment can be made, so cashing in stays disabled.
        done().assertIsNotEnabled()
        tap("CARD")
        tap("10%")
        // 82.00 + 10% tip 8.20 = 90.20.
        see("90.20 lei")
        tap("DONE, CASH IN")
        see("TABLE 12 CLOSED")
        see("90.20 lei · CARD · tip 8.20 lei")
    }

    @Test fun splitPaymentByCash() {
        cashIn(false)
        tap("SPLIT BILL")
        see("SPLIT BILL · TABLE 12")
        tap("Beef Burger")
        tap("CASH IN SELECTED")
        see("SPLIT BILL · 1 of 3 ✓")
        tap("CASH")
        field().performTextInput("40")
        see("NOT ENOUGH")
        // 46.00 − 40 = 6.00 still owed.
        see("6.00 lei")
        done().assertIsNotEnabled()
        field().performTextReplacement("50")
        see("CHANGE TO GIVE BACK")
        // 50 − 46.00 = 4.00 change.
        see("4.00 lei")
        tap("DONE, CASH IN")
        // 82.00 − 46.00 = 36.00 left on the two other products.
        see("2 products left · 36.00 lei to pay")
        see("PAID 46.00 LEI")
        see("Paid so far: 46.00 lei (1 product)", substring = true)
    }

    @Config(qualifiers = WIDE)
    @Test fun discountNeedsAManagerAndShowsOnThePreNote() {
        cashIn(true)
        tap("CARD")
        tap("DISCOUNT")
        see("DISCOUNT · WHOLE BILL", substring = true)
        field().performTextInput("25")
        tap("APPLY 25%")
        see("APPROVAL NEEDED · TABLE 12")
        pin("2222")
        // PIN 2222 is refused because it lacks the manager role; 9999 approves.
        see("Radu is not a manager")
        pin("9999")
        see("DISCOUNT 25% ✓")
        // 25% of 82.00 = 20.50.
        see("−20.50 lei")
        tap("PRE-NOTE")
        val web = printing().last()
        // The pre-note is printed from HTML loaded into a WebView, which Robolectric's shadow
        // keeps.
        val html = shadowOf(web).lastLoadDataWithBaseURL.data
        // 82.00 − 20.50 = 61.50.
        assertTrue(html, "Beef Burger<br>&nbsp;&nbsp;&nbsp;&nbsp;MEDIUM" in html && "Discount (25%)" in html && "61.50 lei" in html)
        tap("DONE, CASH IN")
        see("61.50 lei · CARD")
    }

    @Test fun protocolHalf() {
        cashIn(false)
        tap("PROTOCOL")
        pin("9999")
        see("DISCOUNT ON PROTOCOL · approved by Maria")
        tap("50%")
        tap("DONE, CASH IN")
        // 50% of 82.00 = 41.00.
        see("41.00 lei · PROTOCOL")
    }
}
