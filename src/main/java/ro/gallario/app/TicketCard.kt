/*
 * Draws kitchen station tickets. ticketAge formats elapsed time, StationButton is the outlined
 * action button, and TicketCard lays out one ticket. The status string drives the card: "new" and
 * "accepted" count as live and show a running age and action buttons, while "done" and "refused"
 * show their time of day. The card performs no actions itself; every button calls back to the
 * caller. busy disables Accept, Refuse and Done but not Print or Call waiter.
 */
package ro.gallario.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.Date

/** "m:ss" of a duration in ms; negative durations (clock skew) count as 0. */
internal fun ticketAge(ms: Long): String {
    // Integer division truncates. For example, 61999 ms gives 61 s, which prints as "1:01".
    val s = (ms / 1000).coerceAtLeast(0)
    // Minutes are not capped, so 3600000 ms prints "60:00"; %02d keeps the seconds two digits
    // wide.
    return "%d:%02d".format(s / 60, s % 60)
}

/** Outlined button of the station screens. */
@Composable
internal fun StationButton(
    label: String, modifier: Modifier = Modifier, color: Color = ink,
    enabled: Boolean = true, height: Int = 48, onClick: () -> Unit,
) = Box(
    modifier.height(height.dp).alpha(if (enabled) 1f else 0.4f).clip(BtnShape)
        .border(1.5.dp, color, BtnShape)
        .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
        .padding(horizontal = 12.dp),
    contentAlignment = Alignment.Center,
) {
    // The label is capitalised and kept to one line.
    T(label.caps(), 13, color, FontWeight.Bold, maxLines = 1)
}

/** One ticket of the station: lines, allergies, the waiter call and the actions its state allows. */
@Composable
internal fun TicketCard(
    t: Ticket, serverNow: Long, busy: Boolean,
    onAccept: () -> Unit, onRefuse: () -> Unit, onDone: () -> Unit,
    onPrint: () -> Unit, onCheck: () -> Unit,
) {
    // fresh means exactly "new", and live adds "accepted"; any other status string is neither.
    val fresh = t.status == "new"
    val live = fresh || t.status == "accepted"
    // Only fresh tickets get the 2dp accent border.
    Column(
        Modifier.fillMaxWidth().card()
            .then(if (fresh) Modifier.border(2.dp, accent, CardShape) else Modifier)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) pushes the time or age to the right edge.
            T("TABLE ${t.table}", 22, ink, FontWeight.ExtraBold, Modifier.weight(1f))
            // Live tickets count up from the moment they came in, on the server's clock.
            when (t.status) {
                "done" -> T("DONE ${hhmm.format(Date(t.doneAt))}", 14, ok, FontWeight.Bold)
                "refused" -> T("REFUSED ${hhmm.format(Date(t.refusedAt))}", 14, bad, FontWeight.Bold)
                else -> T(ticketAge(serverNow - t.createdAt), 20, if (fresh) accentText else ink, FontWeight.ExtraBold)
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // With no else branch, an unrecognised status shows no tag, while the header above
            // still shows a running age.
            when (t.status) {
                "new" -> Tag("New", accent)
                "accepted" -> Tag("In progress", ok)
                "done" -> Tag("Done", muted)
                "refused" -> Tag("Refused", badSolid)
            }
            T("${t.waiter} \u00b7 ${t.people} people \u00b7 round ${t.round} \u00b7 in ${hhmm.format(Date(t.createdAt))}",
                11, muted, modifier = Modifier.weight(1f))
        }
        // The table's allergies are joined with middle dots and capitalised on a badSolid banner.
        if (t.allergies.isNotEmpty()) {
            Box(Modifier.fillMaxWidth().clip(BtnShape).background(badSolid).padding(10.dp, 6.dp)) {
                T("ALLERGIES: ${t.allergies.joinToString(" \u00b7 ").caps()}", 13, onBad, FontWeight.ExtraBold)
            }
        }
        // A reason is shown only on refused tickets that have one.
        if (t.status == "refused" && t.reason.isNotEmpty()) T("Reason: ${t.reason}", 12, bad, FontWeight.Bold)
        t.lines.forEach { l ->
            Column {
                T("${l.qty} \u00d7 ${l.name}", 16, ink, FontWeight.Bold)
                val pad = Modifier.padding(start = 18.dp)
                if (l.extra.isNotEmpty()) T(l.extra.caps(), 12, accentText, FontWeight.Bold, pad)
                if (l.note.isNotEmpty()) T("NOTE: ${l.note}", 13, warn, FontWeight.Bold, pad)
                // Allergens the table declared stand out; unknown allergens are said plainly.
                if (l.allergensUnknown) T("ALLERGENS UNKNOWN", 11, bad, FontWeight.Bold, pad)
                else if (l.allergens.isNotEmpty()) {
                    // A hit needs a case-insensitive exact match between any allergen on the line
                    // and any allergy of the table. So "Gluten" matches "gluten", but
                    // "gluten-free" does not.
                    val hit = l.allergens.any { a -> t.allergies.any { it.equals(a, ignoreCase = true) } }
                    T("Contains: ${l.allergens.joinToString(", ")}", 11, if (hit) bad else muted,
                        if (hit) FontWeight.Bold else FontWeight.Normal, pad)
                }
            }
        }
        // The waiter call: asked, then the minutes the waiter answered and who answered.
        t.call?.let { c ->
            val who = c.repliedBy.ifEmpty { t.waiter }
            // minutes selects the text: null means unanswered and counts up from c.at, 0 means
            // coming now, and any other value is given in minutes. When repliedBy is empty, the
            // ticket's waiter is named.
            val m = c.minutes
            val text = when {
                m == null -> "WAITER CALLED ${ticketAge(serverNow - c.at)} AGO \u00b7 NO ANSWER YET"
                m == 0 -> "${who.caps()} IS COMING NOW"
                else -> "${who.caps()} IS COMING IN $m MIN"
            }
            // The background is warnSoft while the call is unanswered and okSoft once answered.
            Box(Modifier.fillMaxWidth().clip(BtnShape).background(if (m == null) Theme.palette.warnSoft else Theme.palette.okSoft)
                .padding(10.dp, 6.dp)) {
                T(text, 12, ink, FontWeight.Bold)
            }
        }
        // printedAt of 0 or less means not printed, so no line is shown.
        if (t.printedAt > 0) T("Printed ${hhmm.format(Date(t.printedAt))}", 11, muted)
        // A new ticket offers Accept and Refuse; an accepted one offers only Done.
        if (live) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (fresh) {
                    BigButton("Accept", Modifier.weight(1f), enabled = !busy, height = 52.dp, onClick = onAccept)
                    // Positional arguments: colour bad, enabled when not busy, height 52.
                    StationButton("Refuse", Modifier.weight(1f), bad, !busy, 52, onRefuse)
                } else {
                    BigButton("Done", Modifier.weight(1f), enabled = !busy, color = ok, height = 52.dp, onClick = onDone)
                }
            }
        }
        // Print is always offered; Call waiter appears only on live tickets and calls onCheck.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            StationButton("Print", Modifier.weight(1f), onClick = onPrint)
            if (live) StationButton("Call waiter", Modifier.weight(1f), onClick = onCheck)
        }
    }
}
