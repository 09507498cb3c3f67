/*
 * Shows the payment screen for one table: it loads the table's bill, lets staff choose the units
 * to pay, a payment method, a tip, a discount or protocol, and then records the payment through
 * vm.pay. Every amount is recomputed on each recomposition from the remembered state, in the order
 * subtotal, discount, base, tip, total, so the summary, the change shown for cash and the enabled
 * state of the pay button always agree. Turning on protocol and applying a discount go through
 * needApproval, which opens the ManagerPin dialog until vm.approve returns a token. The
 * SplitScreen and PIN dialogs are drawn after the main column, and the back button closes them in
 * that order before leaving the screen.
 */
package ro.gallario.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import java.util.Locale

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun PayScreen(vm: Vm, t: TableSum, wide: Boolean) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Stays null until the first successful load, and while it is null the body shows the loading
    // text or the load error instead of the options.
    var bill by remember { mutableStateOf<Bill?>(null) }
    // Null means the whole bill is paid. Otherwise it holds the unit keys picked on the split
    // screen, and the split callback turns an empty or complete pick back into null.
    var chosen by remember { mutableStateOf<Set<String>?>(null) }
    var split by remember { mutableStateOf(false) }
    var method by remember { mutableStateOf<String?>(null) }
    // The two tip fields exclude each other. A null customTip means no custom tip, an empty string
    // means the custom field is open but still empty, and a non-null customTip wins over tipPct in
    // the tip calculation.
    var tipPct by remember { mutableStateOf<Int?>(null) }
    var customTip by remember { mutableStateOf<String?>(null) }
    var received by remember { mutableStateOf("") }
    // A percentage from 0 to 100, not an amount. Protocol sets it to 100 or 50, and the discount
    // panel sets it to the typed value.
    var discount by remember { mutableStateOf(0.0) }
    var discountOpen by remember { mutableStateOf(false) }
    var customPct by remember { mutableStateOf("") }
    var protocol by remember { mutableStateOf(false) }
    // Token from vm.approve, sent with every payment. Nothing on this screen sets it back to null,
    // so once a manager has approved, later calls to needApproval run at once.
    var approval by remember { mutableStateOf<String?>(null) }
    var approvedBy by remember { mutableStateOf("") }
    // Holds the action that waits for a manager PIN. While it is non-null the ManagerPin dialog is
    // shown.
    var askPin by remember { mutableStateOf<(() -> Unit)?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }

    // On failure the previous bill is kept, so a failed reload after a payment leaves the old
    // amounts visible, with the error shown under the summary.
    suspend fun load() {
        try {
            bill = vm.bill(t.id)
            error = null
        } catch (e: ApiException) {
            error = e.message ?: "Could not load the bill"
        }
    }

    // Keyed on the table id, so opening the screen for another table loads that table's bill
    // again.
    LaunchedEffect(t.id) { load() }

    // Back closes the PIN prompt first, then the split screen, then the payment screen.
    BackHandler {
        when {
            askPin != null -> askPin = null
            split -> split = false
            else -> vm.paying = null
        }
    }

    val units = bill?.units
    val all = units ?: emptyList()
    // With no split every unit is paid. With a split only units whose key is in the chosen set are
    // paid, so keys that are no longer on a reloaded bill simply drop out.
    val paying = chosen?.let { set -> all.filter { it.key in set } } ?: all
    val sub = paying.sumOf { it.price }
    // Rounds the discount to cents. For example, a subtotal of 33.33 with a 10% discount gives
    // round(333.3) = 333, so off is 3.33 and base is 30.00.
    val off = Math.round(discount * sub) / 100.0
    val base = sub - off
    val tip = when {
        customTip != null -> num(customTip ?: "")
        // Percentage tips are taken on the discounted base. A base of 85.00 with 10% gives
        // round(850) / 100 = 8.50.
        tipPct != null -> Math.round((tipPct ?: 0) * base) / 100.0
        else -> 0.0
    }
    // Rounds again to cents because base plus tip can carry floating-point noise. For example,
    // 85.00 + 8.50 gives 93.50.
    val total = Math.round((base + tip) * 100) / 100.0
    val got = num(received)
    // && binds tighter than ||, so card always qualifies, cash qualifies when nothing is typed or
    // the typed amount covers the total, online never qualifies, and protocol qualifies whatever
    // method is set. The !busy check stops a second tap while a payment is running.
    val canPay = paying.isNotEmpty() && !busy &&
        (protocol || method == "card" || method == "cash" && (received.isBlank() || got >= total))

    // Runs the action right away once a manager approved, otherwise asks for the PIN first.
    val needApproval: (() -> Unit) -> Unit = remember {
        { then ->
            if (approval != null) {
                then()
            } else {
                askPin = then
            }
        }
    }

    // paying, off and base are plain values computed during composition, so they are keys that
    // rebuild the lambda when they change. discount is read from state when the lambda is called.
    val preNote: () -> Unit = remember(paying, t, off, base, ctx) {
        {
            printPreNote(ctx, t, paying, discount, off, base)
        }
    }

    // tip and got are keys because they are plain values. chosen, method, protocol, discount,
    // received and approval are state reads, so each call sends their current values. A blank
    // received field is sent as null rather than zero.
    val pay: () -> Unit = remember(scope, tip, got, vm, t) {
        {
            scope.launch {
                busy = true
                error = null
                try {
                    vm.pay(
                        t.id,
                        chosen,
                        if (protocol) "protocol" else method,
                        discount,
                        tip,
                        if (received.isBlank()) null else got,
                        approval,
                    )
                    // After a successful payment the split, cash, tip and discount-panel inputs
                    // are cleared and the bill is reloaded so the screen shows what is still
                    // unpaid. Method, protocol and discount keep their values.
                    chosen = null
                    split = false
                    received = ""
                    tipPct = null
                    customTip = null
                    discountOpen = false
                    approvedBy = ""
                    load()
                } catch (e: ApiException) {
                    error = e.message ?: "Payment failed"
                } finally {
                    busy = false
                }
            }
        }
    }

    val options = @Composable {
        Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
            T("PAYMENT \u00b7 TABLE ${t.number}", 20, accentText, FontWeight.Bold)
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                T("HOW ARE THEY PAYING?", 11, muted, FontWeight.Bold)
                // A method box only shows as selected while protocol is off, because protocol
                // overrides the method that is sent.
                val payBox = @Composable { m: String, modifier: Modifier ->
                    Choice(m.uppercase(), null, !protocol && method == m, modifier) {
                        method = m
                    }
                }
                val gap = Arrangement.spacedBy(8.dp)
                // Wide layouts put the three methods in one row because the PROTOCOL toggle sits
                // in the top bar there. Narrow layouts use two rows and place PROTOCOL next to
                // ONLINE.
                if (wide) {
                    Row(horizontalArrangement = gap) {
                        for (m in listOf("card", "cash", "online")) payBox(m, Modifier.weight(1f))
                    }
                } else {
                    Row(horizontalArrangement = gap) {
                        payBox("card", Modifier.weight(1f))
                        payBox("cash", Modifier.weight(1f))
                    }
                    Row(horizontalArrangement = gap) {
                        payBox("online", Modifier.weight(1f))
                        Choice("PROTOCOL", null, protocol, Modifier.weight(1f), bad) {
                            // Turning protocol off needs no approval and drops the discount back
                            // to 0. Turning it on waits for a manager, then sets a 100% discount
                            // and clears the method.
                            if (protocol) {
                                protocol = false
                                discount = 0.0
                            } else {
                                needApproval {
                                    protocol = true
                                    discount = 100.0
                                    method = null
                                }
                            }
                        }
                    }
                }
                if (!protocol && method == "online") {
                    T(
                        "Online payment links are not connected yet. Choose CARD or CASH for now.",
                        12, bad, FontWeight.Bold,
                    )
                }
            }
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                T("TIP", 11, muted, FontWeight.Bold)
                val tipBox = @Composable { pct: Int, modifier: Modifier ->
                    Choice("$pct%", lei(Math.round(pct * base) / 100.0), customTip == null && tipPct == pct, modifier) {
                        customTip = null
                        tipPct = if (tipPct == pct) null else pct
                    }
                }
                val customBox = @Composable { modifier: Modifier ->
                    Choice("CUSTOM", if (customTip != null) lei(tip) else null, customTip != null, modifier) {
                        tipPct = null
                        // Toggles the custom field between closed (null) and open but empty ("").
                        customTip = if (customTip != null) null else ""
                    }
                }
                val gap = Arrangement.spacedBy(8.dp)
                if (wide) {
                    Row(horizontalArrangement = gap) {
                        for (p in listOf(10, 15, 20)) tipBox(p, Modifier.weight(1f))
                        customBox(Modifier.weight(1f))
                    }
                } else {
                    Row(horizontalArrangement = gap) {
                        tipBox(10, Modifier.weight(1f))
                        tipBox(15, Modifier.weight(1f))
                    }
                    Row(horizontalArrangement = gap) {
                        tipBox(20, Modifier.weight(1f))
                        customBox(Modifier.weight(1f))
                    }
                }
                if (customTip != null) {
                    AmountField(customTip ?: "", { customTip = it }, "0", Modifier.width(220.dp))
                }
            }
            // The received field and the change are only relevant to cash, so they are hidden for
            // other methods and under protocol.
            if (!protocol && method == "cash") {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        T("RECEIVED", 11, muted, FontWeight.Bold)
                        AmountField(
                            received,
                            { received = it },
                            String.format(Locale.ROOT, "%.2f", total),
                            Modifier.width(220.dp),
                        )
                    }
                    if (received.isNotBlank()) {
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            // For example, a total of 93.50 with 100 received shows 6.50 to give
                            // back, and with 90 received it shows NOT ENOUGH with 3.50 missing.
                            T(
                                if (got >= total) "CHANGE TO GIVE BACK" else "NOT ENOUGH", 11,
                                if (got >= total) muted else bad, FontWeight.Bold,
                            )
                            T(
                                lei(if (got >= total) got - total else total - got), 22,
                                if (got >= total) ok else bad, FontWeight.ExtraBold,
                            )
                        }
                    }
                }
            }
            // Under protocol only the 100% and 50% discounts are offered, and the header names the
            // manager who approved protocol.
            if (protocol) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    T("DISCOUNT ON PROTOCOL \u00b7 approved by $approvedBy", 11, muted, FontWeight.Bold)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        for (p in listOf(100.0, 50.0)) {
                            Choice("${p.toInt()}%", null, discount == p, Modifier.width(110.dp), bad) {
                                discount = p
                            }
                        }
                    }
                }
            }
            // The panel stays visible while a discount is applied, even after it has been closed,
            // so the applied percentage remains editable.
            if (!protocol && (discountOpen || discount > 0.0)) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    T(
                        "DISCOUNT \u00b7 WHOLE BILL \u00b7 approved with a manager's PIN" +
                            (if (approvedBy.isNotEmpty()) " ($approvedBy)" else ""),
                        11, muted, FontWeight.Bold,
                    )
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        AmountField(customPct, { customPct = it }, "%", Modifier.width(110.dp))
                        Choice("APPLY", null, false, Modifier.width(110.dp), bad) {
                            // The number is read when APPLY is tapped and applied as typed once
                            // approval exists, without being clamped to any range.
                            val pct = num(customPct)
                            needApproval { discount = pct }
                        }
                    }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (!protocol) {
                    Choice(
                        if (discount > 0.0) "DISCOUNT ${String.format(Locale.ROOT, "%.0f", discount)}%" else "DISCOUNT",
                        null,
                        discount > 0.0,
                        Modifier.weight(1f),
                    ) {
                        // When a discount is active this button removes it and closes the panel.
                        // When no discount is active it only opens or closes the panel.
                        discountOpen = if (discount > 0.0) {
                            discount = 0.0
                            false
                        } else {
                            !discountOpen
                        }
                    }
                }
                // Shows how many units are being paid out of the whole bill, for example "2 of 5".
                // It is marked selected only while a partial split is active.
                Choice(
                    if (chosen != null) "SPLIT BILL \u00b7 ${paying.size} of ${all.size}" else "SPLIT BILL",
                    null,
                    chosen != null,
                    Modifier.weight(1f),
                ) { split = true }
            }
        }
    }

    val summary = @Composable {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Column(
                Modifier.fillMaxWidth().card().padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                T("TOTAL TO PAY", 11, muted, FontWeight.Bold)
                T(lei(total), 34, weight = FontWeight.ExtraBold, maxLines = 1)
                Box(Modifier.fillMaxWidth().height(1.dp).background(line))
                val summaryRow = @Composable { label: String, value: String, color: Color ->
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        T(label, 13, muted)
                        Spacer(Modifier.weight(1f))
                        T(value, 14, color, FontWeight.Bold)
                    }
                }
                summaryRow("Products (${paying.size})", lei(sub), ink)
                if (off > 0.0) {
                    summaryRow(
                        "Discount (${String.format(Locale.ROOT, "%.0f", discount)}%)",
                        "\u2212" + lei(off),
                        bad,
                    )
                }
                // The label follows the same precedence as the tip calculation, so a custom tip is
                // named even when tipPct also holds a value.
                summaryRow(
                    if (customTip != null) "Tip (custom)"
                    else if (tipPct != null) "Tip ($tipPct%)"
                    else "Tip",
                    if (tip > 0.0) lei(tip) else "\u2014",
                    ink,
                )
                summaryRow(
                    "Paying by",
                    if (protocol) "PROTOCOL" else method?.let { caps(it) } ?: "not chosen yet",
                    ink,
                )
            }
            error?.let {
                T(it, 13, bad, FontWeight.Bold)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // The pre-note needs no method and no approval, only at least one unit to print.
                BigButton("Pre-note", Modifier.weight(1f), paying.isNotEmpty(), panel, ink, onClick = { preNote() })
                BigButton(
                    if (busy) "\u2026" else "Done, cash in",
                    Modifier.weight(1.5f),
                    canPay,
                    onClick = pay,
                )
            }
            T(
                if (!protocol && method == null) "Choose how they pay to cash in. PRE-NOTE can be printed already."
                else "PRE-NOTE prints a preliminary bill. DONE, CASH IN records the payment and closes the table when everything is paid. The fiscal device is not connected yet, so no fiscal receipt is printed.",
                11, muted,
            )
        }
    }

    Column(Modifier.fillMaxSize().background(bg).blockTouches()) {
        Row(
            Modifier.fillMaxWidth().height(if (wide) 76.dp else 60.dp).padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Does the same as the final case of the back handler and leaves the payment screen
            // without closing any open dialog first.
            Box(
                Modifier.height(44.dp).soft(BtnShape, 6.dp).clip(BtnShape).background(panel)
                    .border(1.dp, line, BtnShape)
                    .clickable(role = Role.Button) { vm.paying = null }
                    .padding(horizontal = 14.dp),
                contentAlignment = Alignment.Center,
            ) {
                T("\u2039 TABLE ${t.number}", 13, weight = FontWeight.Bold)
            }
            // The top-bar PROTOCOL toggle follows the same rules as the narrow-layout PROTOCOL
            // choice, and only one of the two is composed for a given width.
            if (wide) {
                Box(
                    Modifier.height(44.dp).clip(BtnShape).background(if (protocol) bad else panel)
                        .border(1.dp, if (protocol) bad else line, BtnShape)
                        .clickable(role = Role.Button) {
                            if (protocol) {
                                protocol = false
                                discount = 0.0
                            } else {
                                needApproval {
                                    protocol = true
                                    discount = 100.0
                                    method = null
                                }
                            }
                        }
                        .padding(horizontal = 14.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    T(
                        if (protocol) "PROTOCOL \u2713" else "PROTOCOL", 13,
                        if (protocol) onBad else ink, FontWeight.Bold,
                    )
                }
            }
            Spacer(Modifier.weight(1f))
            Logo(Modifier.height(30.dp))
        }
        // Error text replaces the loading text only while no bill has ever loaded. Later errors
        // appear in the summary instead.
        if (units == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                T(error ?: "Loading the bill\u2026", 14, if (error != null) bad else muted)
            }
        } else if (wide) {
            // Side by side, options and summary scroll separately, each with its own scroll state.
            // In the narrow branch below they share one scrolling column.
            Row(
                Modifier.fillMaxSize().padding(start = 16.dp, end = 16.dp, bottom = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(20.dp),
            ) {
                Box(Modifier.weight(1.3f).fillMaxHeight().verticalScroll(rememberScrollState())) {
                    options()
                }
                Box(Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState())) {
                    summary()
                }
            }
        } else {
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                    .padding(start = 16.dp, end = 16.dp, bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                options()
                summary()
            }
        }
    }

    // Drawn only after the bill has loaded so the split screen always gets a unit list. Paid
    // amounts default to zero when the bill omits them.
    if (split && units != null) {
        SplitScreen(
            t,
            all,
            bill?.paid ?: 0.0,
            bill?.paidUnits ?: 0,
            wide,
            chosen ?: emptySet(),
            { split = false },
        ) { picked ->
            chosen = if (picked.isEmpty() || picked.size >= all.size) null else picked
            split = false
        }
    }

    // The callback returns null on success and an error message when vm.approve throws. On success
    // it stores the token and manager name, closes the prompt, and only then runs the waiting
    // action.
    askPin?.let { then ->
        ManagerPin(t.number, { askPin = null }) { pin ->
            try {
                val (token, name) = vm.approve(pin)
                approval = token
                approvedBy = name
                askPin = null
                then()
                null
            } catch (e: ApiException) {
                e.message ?: "Wrong PIN"
            }
        }
    }
}
