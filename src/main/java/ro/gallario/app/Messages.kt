/*
 * Shows full-screen staff messages and the join or take-over dialog for a table. WaiterMessages
 * reads the first entry of four Vm lists and draws exactly one screen, chosen by a fixed priority.
 * Every button or tap on those screens hands the shown item back to Vm through answer,
 * dismissLost, reply or dismissStock. secondsLeft is a shared countdown that calls vm.poll once a
 * take-over deadline passes, and both the waiter being asked and the waiter asking use it.
 * JoinScreen is the asking waiter's side: it offers JOIN or TAKE OVER until a matching entry
 * appears in vm.waitingFor, then shows that request's status, and every way of closing it sets
 * vm.askFor to null.
 */
package ro.gallario.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

// Full-screen messages for the staff: table requests, lost tables, kitchen/bar
// calls and stock changes.
@Composable
fun WaiterMessages(vm: Vm) {
    // Only the head of each list is considered, and the if/else chain below ranks them: a request
    // hides a lost-table notice, which hides a call, which hides a stock message, until the higher
    // item leaves its list.
    val call = vm.calls.firstOrNull()
    val stock = vm.stockMsgs.firstOrNull()
    val req = vm.incoming.firstOrNull()
    val lostTable = vm.lost.firstOrNull()
    if (req != null) {
        // The kind is compared as an exact string, so any kind other than "takeover" is shown and
        // answered as a join.
        val takeover = req.kind == "takeover"
        // A take-over is accepted automatically when its countdown runs out;
        // poll then to pick up the outcome.
        var seconds = 0
        if (takeover) {
            // The deadline is shifted by vm.clockOffset before secondsLeft compares it with
            // System.currentTimeMillis; for example, expiresAt 100000 with an offset of 2000 gives
            // a local deadline of 98000.
            val deadline = req.expiresAt - vm.clockOffset
            // secondsLeft is called only in this branch, so its remembered clock and effect exist
            // only while a take-over request is on screen.
            seconds = secondsLeft(deadline) { vm.poll() }
        }
        // Unlike the lost-table and stock screens, this backdrop has no click handler, so the
        // screen can only be left through its two buttons.
        Column(
            (Modifier.fillMaxSize().background(night).blockTouches()).padding(28.dp),
            verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Column(
                Modifier.widthIn(max = 620.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // caps is applied to the whole sentence, including the requester's name and the
                // table number.
                T(
                    caps("${req.fromName} wants to ${if (takeover) "take over" else "join"} table ${req.table}"),
                    26, Color.White, FontWeight.ExtraBold, align = TextAlign.Center
                )
                T(if (takeover) "The table becomes theirs, with everything ordered on it."
                    else "You both can add products and send orders. The table stays yours.",
                    15, Color.White, align = TextAlign.Center)
                if (takeover) {
                    // seconds holds the countdown, and it stays 0 for a join.
                    T("Accepted automatically in 0:%02d unless you refuse".format(seconds),
                        15, Color(0xFFFFD05F), FontWeight.Bold, align = TextAlign.Center)
                }
                Row(Modifier.padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top) {
                    // Refuse is an outlined box and accept is a BigButton; both pass the same
                    // request to vm.answer and differ only in the boolean.
                    Box(
                        Modifier.size(170.dp, 64.dp).clip(BtnShape)
                            .border(1.5.dp, Color.White, BtnShape)
                            .clickable(role = Role.Button) { vm.answer(req, false) },
                        contentAlignment = Alignment.Center
                    ) {
                        T("REFUSE", 16, Color.White, FontWeight.Bold)
                    }
                    BigButton(if (takeover) "Accept now" else "Accept", Modifier.width(190.dp), height = 64.dp) { vm.answer(req, true) }
                }
            }
        }
    } else if (lostTable != null) {
        // The table was taken over by another waiter. A tap anywhere dismisses it.
        Column(
            (Modifier.fillMaxSize().background(night).clickable { vm.dismissLost(lostTable) }).padding(28.dp),
            verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Column(
                Modifier.widthIn(max = 620.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                T("TABLE ${lostTable.table} WAS TAKEN OVER", 28, Color.White,
                    FontWeight.ExtraBold, align = TextAlign.Center)
                // The "Tap to dismiss" box below has no handler of its own, so a tap on it reaches
                // the column's dismiss handler like a tap anywhere else.
                T("${lostTable.fromName} has it now. Everything ordered stays on the table.", 16, Color.White, align = TextAlign.Center)
                Box(
                    Modifier.padding(top = 12.dp).clip(BtnShape)
                        .border(1.5.dp, Color.White, BtnShape).padding(18.dp, 10.dp)
                ) {
                    T("Tap to dismiss", 13, Color.White, FontWeight.Bold)
                }
            }
        }
    } else if (call != null) {
        // The call screen uses the accent background with onAccent text and can only be left by
        // picking a reply time.
        Column(
            (Modifier.fillMaxSize().background(accent).blockTouches()).padding(28.dp),
            verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Column(
                Modifier.widthIn(max = 620.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Any dept other than "bar" is treated as the kitchen, both here and in the
                // sentence below.
                T(if (call.dept == "bar") "THE BAR IS CALLING" else "THE KITCHEN IS CALLING",
                    28, onAccent, FontWeight.ExtraBold, align = TextAlign.Center)
                T("Please come to the ${if (call.dept == "bar") "bar" else "kitchen"} regarding Table ${call.table}.",
                    16, onAccent, FontWeight.Bold, align = TextAlign.Center)
                if (call.allergies.isNotEmpty()) {
                    // Allergies are joined with middle dots, so a list of nuts and gluten reads
                    // "ALLERGIES: nuts · gluten".
                    T("ALLERGIES: ${call.allergies.joinToString(" · ")}",
                        14, onAccent, FontWeight.Bold, align = TextAlign.Center)
                }
                T("WHEN ARE YOU COMING?", 12, onAccent.copy(alpha = 0.8f),
                    FontWeight.Bold, Modifier.padding(top = 10.dp))
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Each label is paired with the minutes passed to vm.reply, so "NOW" sends 0
                    // and "5 MIN" sends 5.
                    listOf("NOW" to 0, "1 MIN" to 1, "2 MIN" to 2, "5 MIN" to 5).forEach { (label, mins) ->
                        Box(
                            Modifier.size(120.dp, 72.dp).soft(BtnShape, 10.dp)
                                .clip(BtnShape).background(onAccent)
                                .clickable(role = Role.Button) { vm.reply(call, mins) },
                            contentAlignment = Alignment.Center
                        ) {
                            T(label, 18, accent, FontWeight.ExtraBold)
                        }
                    }
                }
            }
        }
    } else if (stock != null) {
        // A product ran out or came back. A tap anywhere dismisses it.
        val remaining = vm.stockMsgs.size - 1
        // remaining counts the stock messages queued behind the one shown; with 3 queued it is 2,
        // and the hint reads "Tap to dismiss · 2 more".
        val what = stock.name
        val back = !stock.out
        // Out of stock shows on the accent colour, back in stock on the ok colour.
        val bg = if (back) ok else accent
        Column(
            (Modifier.fillMaxSize().background(bg).clickable { vm.dismissStock(stock.id) }).padding(28.dp),
            verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Column(
                Modifier.widthIn(max = 620.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // inkOn is given the chosen background, so every text and the border colour follow
                // whichever of ok or accent was picked.
                T(if (back) "BACK IN STOCK" else "OUT OF STOCK", 30, inkOn(bg),
                    FontWeight.ExtraBold, align = TextAlign.Center)
                T(if (back) "$what is back." else "No more $what.", 20, inkOn(bg),
                    FontWeight.Bold, align = TextAlign.Center)
                T(if (back) "It can be ordered again." else "It cannot be added to an order until it is back.",
                    14, inkOn(bg), align = TextAlign.Center)
                Box(
                    Modifier.padding(top = 12.dp).clip(BtnShape)
                        .border(1.5.dp, inkOn(bg), BtnShape).padding(18.dp, 10.dp)
                ) {
                    T(if (remaining > 0) "Tap to dismiss · $remaining more" else "Tap to dismiss",
                        13, inkOn(bg), FontWeight.Bold)
                }
            }
        }
    }
}

// Seconds left until an absolute time, ticking down on its own; calls onZero
// shortly after it runs out.
@Composable
private fun secondsLeft(until: Long, onZero: () -> Unit): Int {
    // The current time is remembered across recompositions, and writes to it recompose the caller
    // so the returned seconds refresh.
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // The effect is keyed on until: a new deadline cancels the running loop and starts a fresh
    // one. A deadline already in the past skips the loop and fires onZero after 600 ms.
    LaunchedEffect(until) {
        while (System.currentTimeMillis() < until) {
            now.longValue = System.currentTimeMillis()
            // Ticking every 500 ms keeps the shown second within half a second of the real
            // boundary.
            delay(500)
        }
        // Update once more, then wait briefly before firing onZero.
        now.longValue = System.currentTimeMillis()
        // If the caller stops composing secondsLeft during this wait, for example because the
        // request left its list, the effect is cancelled and onZero does not run.
        delay(600)
        onZero()
    }
    val ms = until - now.longValue
    // Milliseconds are rounded up to whole seconds: 1 ms and 1000 ms both give 1, 1001 ms gives 2,
    // and negative values clamp to 0, with an upper bound of 3599.
    return ((ms + 999) / 1000).coerceIn(0L, 3599L).toInt()
}

/** Asks the waiter who has this table to let us join it or take it over:
 *  joining needs their OK, a take-over goes through unless they refuse in time. */
@Composable
fun JoinScreen(vm: Vm, t: TableSum, cornerClose: Boolean) {
    // Back closes this screen.
    BackHandler { vm.askFor = null }
    // pending is the first waitingFor entry for this table; while it is null, nothing has been
    // asked yet and the two choice buttons are shown.
    val pending = vm.waitingFor.firstOrNull { it.tableId == t.id }
    val waiterName = t.waiterName
    val shape = RoundedCornerShape(24.dp)
    // A tap on the dim backdrop clears askFor, just as Back, the corner close button and the
    // bottom button do.
    Box(
        Modifier.fillMaxSize().background(Color(0x730D0D0D))
            .clickable { vm.askFor = null }
            .padding(16.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(Modifier.widthIn(max = 560.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
            Box(Modifier) {
                Column(
                    (Modifier.fillMaxWidth().clip(shape).background(panel)).blockTouches()
                    .padding(28.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // With cornerClose, the title keeps 52 dp free on the right so it does not run
                    // under the 44 dp close button placed at TopEnd.
                    T(
                        "TABLE ${t.number} IS ${caps(waiterName)}'S", 22, weight = FontWeight.ExtraBold,
                        modifier = Modifier.padding(end = if (cornerClose) 52.dp else 0.dp)
                    )
                    if (pending == null) {
                        // A count of 1 reads "person", while any other count, including 0, reads
                        // "people".
                        T(
                            "${t.people} ${if (t.people == 1) "person" else "people"} · ${money(t.total)} so far. " +
                                "JOIN to work on it together with $waiterName, or TAKE OVER. $waiterName is asked first: " +
                                "a join needs their OK; a take-over goes through by itself if they do not refuse within 1 minute.", 14
                        )
                        Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                            // Both buttons are disabled while vm.busy is set. They send the kinds
                            // "join" and "takeover", the same strings WaiterMessages compares.
                            Box(
                                Modifier.weight(1f).height(56.dp).clip(RoundedCornerShape(14.dp))
                                    .background(panel).border(2.dp, accentText, RoundedCornerShape(14.dp))
                                    .clickable(enabled = !vm.busy, role = Role.Button) { vm.ask(t, "join") },
                                contentAlignment = Alignment.Center
                            ) { T("JOIN", 15, accentText, FontWeight.Bold) }
                            BigButton("Take over", Modifier.weight(1f), enabled = !vm.busy, height = 56.dp) { vm.ask(t, "takeover") }
                        }
                    } else if (pending.kind == "takeover") {
                        // The same deadline shift and poll-on-zero are used as for an incoming
                        // take-over, so this side also polls once the time is up.
                        val deadline = pending.expiresAt - vm.clockOffset
                        val left = secondsLeft(deadline) { vm.poll() }
                        // Counts down to the take-over's deadline.
                        T("TAKE OVER asked", 12, accentText, FontWeight.Bold)
                        T("0:%02d".format(left), 48, weight = FontWeight.ExtraBold)
                        T("The table becomes yours when the time runs out, unless " +
                            "$waiterName refuses.", 14)
                    } else {
                        // A join has no countdown; this text stays until the pending entry leaves
                        // vm.waitingFor.
                        T("JOIN asked", 12, accentText, FontWeight.Bold)
                        T("Waiting for $waiterName to accept on their device.", 14)
                    }
                }
                // cornerClose chooses between this close button inside the panel and the
                // full-width button under it.
                if (cornerClose)
                    CloseButton(
                        Modifier.align(Alignment.TopEnd).padding(16.dp),
                        size = 44.dp
                    ) { vm.askFor = null }
            }
            if (!cornerClose)
                // The label reads CANCEL before anything is asked and CLOSE once a request is
                // pending, but either way the handler only clears askFor.
                Box(
                    Modifier.fillMaxWidth().height(56.dp).clip(RoundedCornerShape(14.dp))
                        .border(1.5.dp, Color.White, RoundedCornerShape(14.dp))
                        .clickable(role = Role.Button) { vm.askFor = null },
                    contentAlignment = Alignment.Center
                ) { T(if (pending == null) "CANCEL" else "CLOSE", 14, Color.White, FontWeight.Bold) }
        }
    }
}
