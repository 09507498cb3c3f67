/*
 * Draws a split-bill screen for one table, where each unpaid product is a tappable card and a tap
 * adds or removes that product's key in a remembered selection set. Sums and counts are recomputed
 * from that set and the units list on every recomposition, so the totals panel always matches the
 * highlighted cards. The selection leaves this screen only through onPick, either from the cash-in
 * button or as an empty set from the back button, while the back button calls onPay instead when
 * something is picked. The compact flag switches between two side-by-side scrolling columns and
 * one scrolling stack.
 */
package ro.gallario.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.Locale

@Composable
internal fun SplitScreen(
    sum: TableSum, units: List<BillUnit>, paid: Double, paidUnits: Int, compact: Boolean,
    initialPicked: Set<String>,
    onPay: () -> Unit,
    onPick: (Set<String>) -> Unit,
) {
    // The selection is chosen here and carried into the payment screen.
    // Paid lines leave the bill, which is what closes a fully paid table.
    val picked = remember { mutableStateOf(initialPicked) }
    // Only units whose key is in the set are kept, so a picked key that matches no unit adds
    // nothing to selectedSum.
    val selUnits = units.filter { it.key in picked.value }
    val selectedSum = selUnits.sumOf { it.price }
    // The remaining sum ignores the selection: with units priced 10, 15 and 20 and only the 15
    // picked, selectedSum is 15, leftSum is 45 and the "left after this" line shows 30.
    val leftSum = units.sumOf { it.price }
    // Paid units are counted back in so the counts read against the whole bill, e.g. 3 left and 2
    // paid gives "3 of 5".
    val total = units.size + paidUnits
    // This shape is used only by the check-mark box inside each card.
    val box = RoundedCornerShape(8.dp)

    val header: @Composable () -> Unit = {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            T("SPLIT BILL · TABLE ${sum.number}", 20, accentText, FontWeight.Bold)
            // The product count switches between singular and plural only on paidUnits being
            // exactly 1.
            T(
                if (paidUnits > 0) "Paid so far: ${lei(paid)} (${paidUnits} ${if (paidUnits == 1) "product" else "products"}). They are no longer in the list."
                else "Tap the products to cash in now. Once paid they disappear from this list.",
                13, muted,
            )
            // Every product is its own block, so you can see at a glance
            // what is left on the bill and what this payment covers.
            // A card with a colored border when selected.
            units.forEach { u ->
                val isPicked = u.key in picked.value
                // Border width and color both follow isPicked, so an unpicked card gets a
                // transparent zero-width border.
                Row(Modifier.fillMaxWidth().card().border(
                    if (isPicked) 2.dp else 0.dp,
                    if (isPicked) accent else Color.Transparent,
                    CardShape,
                ).clickable(role = Role.Checkbox) {
                    // A new set is built and assigned rather than changed in place, so the state
                    // write recomposes the screen and every total below follows the tap.
                    picked.value = if (isPicked) picked.value - u.key else picked.value + u.key
                }.padding(horizontal = 14.dp, vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                    // The selection mark: an empty box, filled with a check when selected.
                    Box(
                        Modifier.size(28.dp).clip(box)
                            .background(if (isPicked) accent else panel)
                            .border(1.5.dp, if (isPicked) accent else line, box),
                        contentAlignment = Alignment.Center,
                    ) { if (isPicked) T("✓", 15, onAccent, FontWeight.Bold) }
                    // The weighted column takes all width left after the check box and price,
                    // which keeps prices pinned to the right edge.
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        T(u.name, 14, weight = FontWeight.Bold, maxLines = 2)
                        // The second line appears only when extra is non-empty.
                        if (u.extra.isNotEmpty()) T(u.extra.caps(), 11, muted, maxLines = 1)
                    }
                    // Locale.ROOT keeps a dot as the decimal separator on every device, so 12.5
                    // shows as "12.50".
                    T(String.format(Locale.ROOT, "%.2f", u.price), 14, weight = FontWeight.Bold, maxLines = 1)
                }
            }
        }
    }

    val totals: @Composable () -> Unit = {
        Column(Modifier.fillMaxWidth().card().padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // A label on the left, its value on the right.
            val stat: @Composable (String, String) -> Unit = { label, value ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    T(label, 13, muted)
                    Spacer(Modifier.weight(1f))
                    T(value, 13, weight = FontWeight.Bold)
                }
            }
            // With nothing picked the panel describes the whole remaining bill; once anything is
            // picked it describes only the selection.
            if (picked.value.isEmpty()) {
                T("LEFT TO PAY", 11, muted, FontWeight.Bold)
                T(lei(leftSum), 34, weight = FontWeight.ExtraBold, maxLines = 1)
                stat("Paid so far", lei(paid))
                stat("Products left", "${units.size} of $total")
            } else {
                T("SELECTED TO CASH IN", 11, muted, FontWeight.Bold)
                T(lei(selectedSum), 34, weight = FontWeight.ExtraBold, maxLines = 1)
                stat("Selected", "${selUnits.size} of $total products")
                // This is the remaining sum minus the selected sum, the amount still open after
                // this payment.
                stat("Left on the bill after this", lei(leftSum - selectedSum))
            }
            // The button is disabled on an empty selection, so onPick from here always receives at
            // least one key.
            BigButton(
                "Cash in selected",
                Modifier.fillMaxWidth().padding(top = 4.dp), enabled = picked.value.isNotEmpty(),
            ) { onPick(picked.value) }
            T(
                if (picked.value.isEmpty())
                    "Select products to cash in. The table closes when every product has been paid."
                else "Opens the payment screen for these products only: payment option, tip, PRE-NOTE, DONE.",
                11, muted,
            )
        }
    }

    // The back bar sits above either layout, so it stays in place while the content below scrolls.
    Column(Modifier.fillMaxSize().background(bg).blockTouches(),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // "‹ PAYMENT" button: with nothing picked it hands back an empty
        // selection, otherwise it returns to the payment screen.
        Row(Modifier.fillMaxWidth().height(if (compact) 76.dp else 60.dp)
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start) {
            // The same tap either reports an empty selection through onPick or calls onPay,
            // depending only on whether anything is picked right now.
            Box(Modifier.height(44.dp).soft(BtnShape, 6.dp).clip(BtnShape)
                    .background(panel).border(1.dp, line, BtnShape)
                    .clickable(role = Role.Button) { if (picked.value.isEmpty()) onPick(emptySet()) else onPay() }
                    .padding(horizontal = 14.dp),
                contentAlignment = Alignment.Center) {
                T("‹ PAYMENT", 13, weight = FontWeight.Bold)
            }
            Spacer(Modifier.weight(1f))
            Logo(Modifier.height(30.dp))
        }

        // Compact: list and totals side by side (2 columns); otherwise stacked.
        if (compact) {
            // The weights 1.3 and 1 give the product list about 57% of the width left after
            // padding and spacing, and the totals the rest.
            Row(Modifier.fillMaxSize().padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.Top) {
                // Each column has its own scroll state, so a long product list scrolls without
                // moving the totals panel.
                Box(Modifier.weight(1.3f).fillMaxHeight().verticalScroll(rememberScrollState()),
                    contentAlignment = Alignment.TopStart) { header() }
                Box(Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState()),
                    contentAlignment = Alignment.TopStart) { totals() }
            }
        } else {
            // In the stacked layout one scroll state moves the list and totals together, so the
            // cash-in button sits below the last product.
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                    .padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start) {
                header(); totals()
            }
        }
    }
}
