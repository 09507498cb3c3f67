/*
 * Draws the table's joint ordering panel: a header with the product count, one chip per waiter,
 * earlier rounds followed by the unsent shared lines, a grand total, and one action chosen from
 * cash in, undo ready, send as the last waiter, or mark ready. Counts and totals add the table's
 * figures from TableSum to the shared lines still pending. Each line card changes quantity through
 * vm.sharedQty and opens notes through onNote. Both are locked once this waiter is ready, and
 * vm.ready undoes that.
 */
package ro.gallario.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/** Comanda comună a mesei: chelnerii, liniile și starea de trimitere. */
data class SharedCart(
    val waiters: List<SharedWaiter>,
    val lines: List<SharedLine>,
    val iAmReady: Boolean,
    val waitingFor: List<String>,
    val canSend: Boolean,
)

/** What every waiter on the table has put in the joint round. Each
 *  waiter shows as a chip; the round goes out only when the last one
 *  sends it, once the rest are ready.*/
@Composable
fun SharedCartPanel(
    vm: Vm, t: TableSum, sh: SharedCart, rounds: List<Round>,
    modifier: Modifier,
    onNote: (SharedLine) -> Unit,
) {
    /**
     * Adds t.products to the pending quantities. For example, 3 plus lines with qty 2 and 1 gives
     * 6.
     */
    val count = t.products + sh.lines.sumOf { it.qty }
    /**
     * One shape is shared by clip and border, so the outline follows the rounded background.
     */
    val chip = RoundedCornerShape(8.dp)
    Column(modifier.card().padding(horizontal = 13.dp, vertical = 18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Header: table number and product count
        Row(Modifier.padding(horizontal = 6.dp), verticalAlignment = Alignment.Top) {
            // weight(1f) gives the title the free width, which keeps the count at the right edge.
            T("ORDER · TABLE ${t.number}", 12, muted, modifier = Modifier.weight(1f), maxLines = 1)
            // Only a count of exactly 1 uses the singular label, so 0 reads "0 products".
            T(if (count == 1) "1 product" else "$count products", 12, muted, maxLines = 1)
        }
        // One chip per waiter with their state, then the table's allergies
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp),
            modifier = Modifier.padding(horizontal = 6.dp)) {
            // A ready waiter's chip is filled and outlined in ok with onOk text. The others use
            // panel and line.
            for (w in sh.waiters) Row(
                modifier = Modifier.clip(chip).background(if (w.ready) ok else panel)
                    .border(1.dp, if (w.ready) ok else line, chip)
                    .padding(horizontal = 10.dp, vertical = 5.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically
            ) {
                // " · you" is appended only to the chip whose waiter has me set.
                T(caps(w.name) + if (w.me) " · you" else "", 10,
                    if (w.ready) onOk else ink, FontWeight.Bold, maxLines = 1)
                T(if (w.ready) "READY ✓" else "adding…", 10, if (w.ready) onOk else muted, maxLines = 1)
            }
            // Allergy tags share the FlowRow with the chips, so they wrap together on the same
            // lines.
            for (a in t.allergies) Tag(a)
        }
        // Earlier rounds first, then the shared lines of this round
        LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Round keys are prefixed with "r" so they cannot clash with shared line ids in the
            // same list. A lazy list throws on duplicate keys, so seq values must be unique.
            items(rounds.size, key = { "r" + rounds[it].seq }) { RoundCard(rounds[it]) }
            // The legend separates earlier rounds from pending lines and appears only when both
            // exist.
            if (sh.lines.isNotEmpty() && rounds.isNotEmpty()) item { LegendPrevious() }
            // Line ids serve as keys, so they must be unique and must not look like "r" plus a
            // round seq.
            items(sh.lines.size, key = { sh.lines[it].id }) { i ->
                val line = sh.lines[i]
                // iAmReady is passed as locked, which freezes quantity and note edits for this
                // waiter.
                SharedLineCard(vm, line, sh.iAmReady) { onNote(line) }
            }
            // The hint replaces the list only when there are neither rounds nor pending lines.
            if (rounds.isEmpty() && sh.lines.isEmpty()) item { Hint { append("SCAN A PRODUCT'S TAG TO ADD IT TO THE TABLE") } }
        }
        Row(Modifier.padding(horizontal = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            T("TOTAL", 12, muted, modifier = Modifier.weight(1f))
            // Sums the table total and the pending line totals, e.g. 40.00 + 12.50 + 7.50 = 60.00.
            T(money(t.total + sh.lines.sumOf { it.total }), 20, weight = FontWeight.ExtraBold)
        }

        // Table detail, only when it belongs to this table
        val detail = vm.detail?.takeIf { it.sum.id == t.id }
        // The other waiters are used only by the last-one message below.
        val others = sh.waiters.filterNot { it.me }

        // The branches are checked in order. Cash in needs no pending lines, at least one earlier
        // round, table ownership and this waiter not being ready. Otherwise the ready state wins,
        // then the last-waiter case, then the plain mark-ready button.
        if (sh.lines.isEmpty() && rounds.isNotEmpty() && t.owner && !sh.iAmReady) {
            // Nothing new in this round: the owner can cash in
            if (detail != null && !detail.canCashIn && detail.blocked.isNotEmpty())
                // The blocked reason shows only when detail for this table exists and cash in is
                // refused.
                T("${detail.blocked}.", 11, muted, modifier = Modifier.padding(horizontal = 6.dp))
            // The paid line appears only once something above zero has been paid.
            if (detail != null && detail.paid > 0.0)
                T("Paid so far ${money(detail.paid)} · left ${money(detail.left)}", 11, ok,
                    FontWeight.Bold, modifier = Modifier.padding(horizontal = 6.dp))
            // A missing or foreign detail makes canCashIn compare unequal to true, which disables
            // the button. Tapping it stores the table id in vm.paying.
            BigButton("Cash in", Modifier.fillMaxWidth(),
                enabled = detail?.canCashIn == true && !vm.busy, ink) { vm.paying = t.id }
        } else if (sh.iAmReady) {
            // I am ready, waiting for the rest. Here I can undo and keep adding
            T("UNDO DONE · I need to add something", 12, accentText, FontWeight.Bold,
                modifier = Modifier.fillMaxWidth()
                    .clickable(enabled = !vm.busy, role = Role.Button) { vm.ready(false) }
                    .padding(vertical = 4.dp), align = TextAlign.Center)
            // A disabled button serves as a status. For example, two pending names X and Y read
            // "Waiting for X and Y".
            BigButton(
                if (sh.waitingFor.isEmpty()) "Everyone is ready"
                else "Waiting for " + sh.waitingFor.joinToString(" and "),
                Modifier.fillMaxWidth(), enabled = false) { }
        } else if (sh.waitingFor.isEmpty()) {
            // Last one: sending sends everyone's products
            T("${others.joinToString(" and ") { it.name }} ${if (others.size == 1) "is" else "are"} " +
                "ready. You are the last one: sending sends everyone's products.", 11, muted,
                modifier = Modifier.padding(horizontal = 6.dp))
            // Sending needs at least one pending line. While busy, the button is disabled and its
            // label changes to "Sending…".
            BigButton(if (vm.busy) "Sending…" else "Send order", Modifier.fillMaxWidth(),
                enabled = sh.lines.isNotEmpty() && !vm.busy) { vm.send() }
        } else {
            // States how many waiters share the table and explains that the last one sends.
            T("${sh.waiters.size} waiters on this table. The order is sent only when everyone is ready, " +
                "by the last one to finish.", 11, muted, modifier = Modifier.padding(horizontal = 6.dp))
            // Marks this waiter ready. The undo text above reverses it with vm.ready(false).
            BigButton("Done · my part is ready", Modifier.fillMaxWidth(), enabled = !vm.busy) { vm.ready(true) }
        }
    }
}

/** A product a waiter has scanned in the common round: photo, name and
 *  extras, price, quantity and below who scanned it, with the note.
 *  Quantity: - | count | + */
@Composable
private fun SharedLineCard(vm: Vm, line: SharedLine, locked: Boolean, onNote: () -> Unit) {
    // The catalog is looked up only for the image. An unknown productId gives Pic a null image.
    val product = vm.catalog.products.firstOrNull { it.id == line.productId }
    Column(
        Modifier.fillMaxWidth().clip(CardShape).background(bg).border(1.dp, ro.gallario.app.line, CardShape).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            Pic(product?.image, Modifier.size(48.dp).clip(RoundedCornerShape(10.dp)))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                T(line.name, 14, weight = FontWeight.Bold)
                // Extras show only when non-empty and are passed through caps.
                if (line.extra.isNotEmpty()) T(caps(line.extra), 11, muted)
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            // Shows the line's own total, which is not recomputed from qty here.
            T(money(line.total), 15, weight = FontWeight.Bold, modifier = Modifier.weight(1f))
            // There is no floor here, so at qty 1 this sends 0 to vm.sharedQty.
            SignButton("−", Modifier, 40.dp,
                enabled = !locked) { vm.sharedQty(line, line.qty - 1) }
            Box(
                Modifier.size(44.dp, 40.dp).clip(BtnShape).background(panel).border(1.dp, ro.gallario.app.line, BtnShape),
                contentAlignment = Alignment.Center
            ) { T(line.qty.toString(), 15, weight = FontWeight.Bold) }
            // Disabled at 99, so plus never requests more than 99.
            SignButton("+", Modifier, 40.dp,
                enabled = !locked && line.qty < 99) { vm.sharedQty(line, line.qty + 1) }
        }
        // Who scanned it, then the note or an invitation to add one
        Row(Modifier.clickable(enabled = !locked, role = Role.Button, onClickLabel = "Note", onClick = onNote),
            horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Lines this waiter scanned use the accent colour.
            T(caps(line.byName), 11, if (line.mine) accentText else muted, FontWeight.Bold, maxLines = 1)
            T("·", 11, muted)
            // An empty note shows an invitation. Otherwise the note shows in the bad colour with
            // an edit hint.
            if (line.note.isEmpty())
                T("+ NOTE", 11, if (line.mine) accentText else muted, FontWeight.Bold)
            else {
                // weight(1f, false) lets a long note shrink so EDIT stays visible, without
                // stretching a short note.
                T("NOTE: " + line.note, 11, bad, FontWeight.Bold,
                    modifier = Modifier.weight(1f, false))
                T("· EDIT", 11, accentText, FontWeight.Bold)
            }
        }
    }
}
