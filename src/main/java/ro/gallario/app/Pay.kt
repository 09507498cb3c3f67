/*
 * Formats lei amounts to two decimals and parses typed amounts, and supplies two Compose
 * inputs for a payment screen. Choice is a fixed-height tappable tile whose colors and check mark
 * follow the selected flag. AmountField is a controlled field: it filters each edit and passes the
 * result to onValueChange, so the caller must keep that text and pass it back as value.
 */
package ro.gallario.app

import android.content.Context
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

// ── Money ────────────────────────────────────────────────────────────────────

/** "12.50 lei" */
fun lei(v: Double): String = String.format(Locale.ROOT, "%.2f lei", v)

/**
 * Accepts a comma or a dot as the decimal point, so "12,5" gives 12.5; blank or unparsable text
 * such as "1.2.3" gives 0.0 instead of throwing.
 */
private fun num(s: String): Double =
    s.replace(',', '.').toDoubleOrNull() ?: 0.0

// ── Inputs ───────────────────────────────────────────────────────────────────

@Composable
internal fun Choice(
    label: String,
    subtitle: String?,
    selected: Boolean,
    modifier: Modifier = Modifier,
    tint: Color = ink,
    onClick: () -> Unit,
) {
    // Selection is shown both by the fill and by the border, since both switch from panel/line to
    // tint.
    val bg = if (selected) tint else panel
    Column(
        modifier = modifier
            .height(72.dp)
            .clip(BtnShape)
            .background(bg)
            .border(1.dp, if (selected) tint else line, BtnShape)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 0.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        T(
            if (selected) "$label ✓" else label,
            14,
            if (selected) inkOn(tint) else ink,
            FontWeight.Bold,
            maxLines = 1,
        )
        // A null subtitle drops the second line, leaving the label alone and centered in the 72 dp
        // tile.
        if (subtitle != null) {
            T(
                subtitle,
                10,
                if (selected) inkOn(tint).copy(alpha = 0.8f) else muted,
                maxLines = 1,
            )
        }
    }
}

@Composable
private fun AmountField(
    value: String,
    onValueChange: (String) -> Unit,
    hint: String,
    modifier: Modifier = Modifier,
) {
    val style = TextStyle(
        color = ink, fontSize = 20.sp,
        fontWeight = FontWeight.Bold, fontFamily = Mono,
    )
    // Filtering runs before the callback, then the cut to 8 characters, which counts separators
    // too: pasting "1234567890" yields "12345678", and "12 lei" yields "12".
    BasicTextField(
        value = value,
        onValueChange = { v ->
            // Keep digits and decimal separators, max 8 chars.
            val ok = v.filter { it.isDigit() || it == '.' || it == ',' }
            onValueChange(ok.take(8))
        },
        modifier = modifier.card(BtnShape).padding(horizontal = 14.dp, vertical = 12.dp),
        textStyle = style,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        singleLine = true,
        cursorBrush = SolidColor(accent),
        decorationBox = { inner ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The weighted Box takes the spare width, so the "lei" suffix stays at the right
                // edge.
                Box(Modifier.weight(1f)) {
                    // The hint is drawn only while value is empty, and before inner so the field's
                    // text and cursor sit on top of it.
                    if (value.isEmpty()) {
                        T(hint, 20, line, FontWeight.Bold)
                    }
                    inner()
                }
                T("lei", 13, muted)
            }
        },
    )
}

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
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun PayScreen(vm: Vm, t: TableSum, wide: Boolean) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Stays null until the first successful load, and while it is null the body shows the loading
    // text or the load error instead of the options.
    val billState = remember { mutableStateOf<Bill?>(null) }
    var bill by billState
    // Null means the whole bill is paid. Otherwise it holds the unit keys picked on the split
    // screen, and the split callback turns an empty or complete pick back into null.
    val chosenState = remember { mutableStateOf<Set<String>?>(null) }
    var chosen by chosenState
    val splitState = remember { mutableStateOf(false) }
    var split by splitState
    val methodState = remember { mutableStateOf<String?>(null) }
    var method by methodState
    // The two tip fields exclude each other. A null customTip means no custom tip, an empty string
    // means the custom field is open but still empty, and a non-null customTip wins over tipPct in
    // the tip calculation.
    val tipPctState = remember { mutableStateOf<Int?>(null) }
    var tipPct by tipPctState
    val customTipState = remember { mutableStateOf<String?>(null) }
    var customTip by customTipState
    val receivedState = remember { mutableStateOf("") }
    var received by receivedState
    // A percentage from 0 to 100, not an amount. Protocol sets it to 100 or 50, and the discount
    // panel sets it to the typed value.
    val discountState = remember { mutableStateOf(0.0) }
    var discount by discountState
    val discountOpenState = remember { mutableStateOf(false) }
    var discountOpen by discountOpenState
    val customPctState = remember { mutableStateOf("") }
    val protocolState = remember { mutableStateOf(false) }
    var protocol by protocolState
    // Token from vm.approve, sent with every payment. Only payConfirm sets it back to null, after a
    // partial payment, so until then later calls to needApproval run at once.
    val approvalState = remember { mutableStateOf<String?>(null) }
    var approval by approvalState
    val approvedByState = remember { mutableStateOf("") }
    var approvedBy by approvedByState
    // Holds the action that waits for a manager PIN. While it is non-null the ManagerPin dialog is
    // shown.
    var askPin by remember { mutableStateOf<(() -> Unit)?>(null) }
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState

    // Keyed on the table id, so opening the screen for another table loads that table's bill
    // again.
    LaunchedEffect(t.id) { payScreenLoad(vm, t, billState, errorState) }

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
            PayData().also { it.discountPercent = discount }.printPreNote(paying, t, off, base, ctx)
        }
    }

    // tip and got are keys because they are plain values. The states are handed over as holders,
    // so payConfirm sends their current values and resets them.
    val pay: () -> Unit = remember(scope, tip, got, vm, t) {
        {
            scope.launch {
                busy = true
                error = null
                payConfirm(
                    tip, got, vm, t, discountState, protocolState, methodState, chosenState,
                    approvalState, receivedState, tipPctState, customTipState, approvedByState,
                    discountOpenState, billState, errorState, splitState, busyState,
                )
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
                        PayOptionsFlowContent(discountState, needApproval, customPctState)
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
            chosen = if (picked.isEmpty() || all.all { it.key in picked }) null else picked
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

// On failure the previous bill is kept, so a failed reload after a payment leaves the old
// amounts visible, with the error shown under the summary.
suspend fun payScreenLoad(vm: Vm, t: TableSum, bill: MutableState<Bill?>, error: MutableState<String?>) {
    try {
        bill.value = vm.bill(t.id)
        error.value = null
    } catch (e: ApiException) {
        error.value = e.message ?: "Could not load the bill"
    }
}

/** Shared state for the whole Pay screen. */
private class PayData {
    /**
     * Every field is Compose snapshot state, so assigning it from the extension functions below
     * recomposes whatever reads it.
     */
    var bill by mutableStateOf(Bill(emptyList(), 0.0, 0))
    var selectedItems by mutableStateOf(setOf<String>())
    var isSheetOpen by mutableStateOf(false)
    var inputText by mutableStateOf<String?>(null)
    var selectedIndex by mutableStateOf<Int?>(null)
    var tipText by mutableStateOf<String?>(null)
    var cardText by mutableStateOf<String?>(null)
    var discountPercent by mutableStateOf(0.0)
    var isPaymentVisible by mutableStateOf(true)
    var noteText by mutableStateOf<String?>(null)
    var discountApplied by mutableStateOf(false)
    var customerName by mutableStateOf<String?>(null)
    var error by mutableStateOf<String?>(null)
    /**
     * Action held until the user confirms it; handleBack clears it before anything else, so a back
     * press cancels that step without closing the sheet.
     */
    var pendingAction by mutableStateOf<(() -> Unit)?>(null)
    var phoneText by mutableStateOf<String?>(null)
    var isConfirmShown by mutableStateOf(false)
}

private suspend fun PayData.load(vm: Vm, sum: TableSum) {
    // A successful load replaces the bill and clears any earlier error; on ApiException the
    // previous bill stays and only the message is stored.
    try {
        bill = vm.bill(sum.id)
        error = null
    } catch (e: ApiException) {
        error = e.message
    }
}

/**
 * Back handling: a pending action is dropped first, then an open sheet is closed,
 * otherwise the pay screen is left.
 */
private fun PayData.handleBack(vm: Vm) {
    // The branches are checked in order, so with a pending action and an open sheet, three back
    // presses are needed to leave.
    when {
        pendingAction != null -> pendingAction = null
        isSheetOpen -> isSheetOpen = false
        else -> vm.paying = null
    }
}

private fun PayData.printPreNote(
    units: List<BillUnit>, sum: TableSum, discountLei: Double, total: Double, context: Context,
) {
    // Builds one row per unit, each printed as quantity 1 at its own price; a non-empty extra goes
    // on an indented second line in upper case, escaped like the name.
    val rows = units.joinToString("") { u ->
        val extra = if (u.extra.isNotEmpty()) "<br>&nbsp;&nbsp;&nbsp;&nbsp;${Printer.esc(u.extra.uppercase())}" else ""
        "<tr><td>1 x ${Printer.esc(u.name)}$extra</td><td class=r>${"%.2f".format(Locale.ROOT, u.price)}</td></tr>"
    }
    val waiter = Printer.esc(sum.waiterName)
    // Timestamp is taken at print time, day first with a 24-hour clock.
    val stamp = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.ROOT).format(Date())
    // The discount line appears only when discountLei is positive; the percent is rounded to a
    // whole number, so 100.0 prints as "Discount (100%)".
    val discount = if (discountLei > 0)
        "<table><tr><td>Discount (${"%.0f".format(Locale.ROOT, discountPercent)}%)</td>" +
            "<td class=r>-${"%.2f".format(Locale.ROOT, discountLei)}</td></tr></table>"
    else ""
    val html = """
        <html><head><meta charset="utf-8"><style>body{font-family:monospace;width:72mm;margin:0;padding:2mm;font-size:12pt}
        h1{font-size:20pt;margin:0;text-align:center} h2{font-size:13pt;margin:0 0 2mm;text-align:center}
        p{margin:0} .l{font-weight:bold;margin-top:2mm;font-size:13pt} .s{padding-left:6mm} hr{border:0;border-top:1px dashed #000;margin:2mm 0}
        table{width:100%;border-collapse:collapse} td{vertical-align:top;padding:0.5mm 0} td.r{text-align:right;white-space:nowrap}</style></head><body>
        <h1>GALLARIO</h1><h2>PRE-NOTE · NOT A FISCAL RECEIPT</h2><hr>
        <p>Table: ${sum.number} · Waiter: $waiter</p><p>$stamp</p><hr>
        <table>$rows</table><hr>
        $discount
        <table><tr><td><b>TOTAL</b></td><td class=r><b>${lei(total)}</b></td></tr></table><hr>
        <p>Tip not included.</p><p>This is NOT a fiscal receipt.</p>
        </body></html>
    """.trimIndent()
    Printer.html(context, "Gallario · Pre-note table ${sum.number}", html)
}

/** Marks the payment as running, clears the last error and runs the payment in [scope]. */
private fun PayData.pay(
    scope: CoroutineScope, discountLei: Double, total: Double, vm: Vm, sum: TableSum,
) {
    // isConfirmShown stays true for the whole call and is reset only after vm.pay returns or
    // throws ApiException.
    isConfirmShown = true
    error = null
    scope.launch {
        try {
            vm.pay(sum.id, JSONObject().put("discountPct", discountPercent)
                .apply { if (selectedItems.isNotEmpty()) put("units", JSONArray(selectedItems.toList())) })
        } catch (e: ApiException) {
            error = e.message
        }
        isConfirmShown = false
    }
}

/**
 * Removes an applied full discount; otherwise applies a 100% discount once [confirm]
 * runs the given action.
 */
private fun PayData.toggleFullDiscount(confirm: (() -> Unit) -> Unit) {
    // A call while the discount is applied undoes it at once, without confirmation.
    if (discountApplied) {
        discountApplied = false
        discountPercent = 0.0
    } else {
        // Applying waits on confirm: nothing changes unless confirm runs the action, which also
        // clears inputText.
        confirm {
            discountApplied = true
            discountPercent = 100.0
            inputText = null
        }
    }
}

/*
 * Shows a dimmed full-screen overlay with a four-digit PIN pad that asks a manager to approve
 * protocol or a discount for a table. Each keypad press edits the `pin` state. An effect keyed on
 * `pin` runs the suspend `check` once four digits are in, stores whatever message it returns and
 * resets the PIN. Tapping the backdrop or the ✕ key calls `onDismiss`, and every key is disabled
 * while `check` is running.
 */
// ─── Manager PIN prompt (protocol, discounts) ────────────────
// `check(pin)` returns an error message to show under the dots, or null.
@Composable
private fun ManagerPin(table: Int, onDismiss: () -> Unit, check: suspend (String) -> String?) {
    var pin by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    // Submits once four digits are entered, then clears the PIN.
    LaunchedEffect(pin) {
        // The `busy` guard together with the disabled keys means `pin` can't change mid-check, so
        // the effect isn't cancelled and restarted before `check` returns. The keypad caps input
        // at four, so in practice this fires at exactly four digits.
        if (pin.length >= 4 && !busy) {
            busy = true
            error = check(pin)
            busy = false
            // Clearing `pin` relaunches the effect, but with an empty PIN it does nothing; it also
            // empties the dots and lets the error show.
            pin = ""
        }
    }

    Box(modifier = Modifier.fillMaxSize().background(Color(0xE60C0D0C)).clickable(onClick = onDismiss),
        contentAlignment = Alignment.Center) {
        Column(
            Modifier.padding(16.dp).card().blockTouches().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            T("APPROVAL NEEDED · TABLE $table", 16, weight = FontWeight.Bold)
            T("A manager's PIN · needed for PROTOCOL or a DISCOUNT", 12, color = muted,
                align = TextAlign.Center)

            // 4 dots, filled in the accent colour as digits are entered.
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Dot `i` is filled when `i < pin.length`, so with the PIN "12" dots 0 and 1 are
                // filled and dots 2 and 3 stay hollow.
                repeat(4) { i ->
                    Box(Modifier.size(16.dp).clip(CircleShape)
                        .background(if (i < pin.length) accent else panel)
                        .border(2.dp, if (i < pin.length) accent else line, CircleShape))
                }
            }
            // Error slot keeps a fixed height whether or not there's a message, so the layout
            // below doesn't shift.
            Box(Modifier.height(20.dp), contentAlignment = Alignment.TopStart) {
                // The message shows only while the PIN is empty, which is the state right after a
                // check resets it; the next key press sets `error` to null.
                error?.takeIf { pin.isEmpty() }?.let { T(it, 12, color = bad, weight = FontWeight.Bold) }
            }

            // Keypad — solid buttons with a border.
            listOf("123", "456", "789", "✕0⌫").forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Each row string is walked one character at a time, so the last row gives
                    // cancel, zero and backspace.
                    row.forEach { c ->
                        val fn = {
                            when {
                                // A fifth digit is ignored, and backspace on an empty PIN leaves
                                // it empty.
                                c.isDigit() -> if (pin.length < 4) pin += c
                                c == '⌫' -> pin = pin.dropLast(1)
                                else -> onDismiss()
                            }
                            error = null
                        }
                        // Any press, dismiss included, clears `error` after applying its action.
                        Box(
                            Modifier.size(76.dp, 60.dp).clip(BtnShape).background(bg).border(1.dp, line, BtnShape)
                                .clickable(enabled = !busy, role = Role.Button, onClick = fn),
                            contentAlignment = Alignment.Center
                        ) { T("$c", 22, color = if (c.isDigit()) ink else muted, weight = FontWeight.Bold) }
                    }
                }
            }
            T("Recorded with the manager and the signed-in waiter.", 11, color = muted)
        }
    }
}

/*
 * Draws a four-digit PIN pad and a confirmation screen for a table that has just been closed. The
 * PIN pad keeps no state of its own. The caller passes holders for the digits, the show-PIN flag
 * and an error message, and each tap writes back into them, so the caller reads the typed digits
 * and sets any message. Cancelling goes back through onCancel. The closed-table screen only
 * renders a ClosedInfo and calls onGone on any tap.
 */
@Composable
internal fun pinUi(pinState: MutableState<String>, pinText: String, visibleState: MutableState<Boolean>,
                  messageState: MutableState<String?>, title: String = "MANAGER PIN", onCancel: () -> Unit) {
    // These delegates write straight into the caller's MutableState, so every assignment below
    // changes state the caller owns and triggers recomposition.
    var pinDigits by pinState
    var pinVisible by visibleState
    var message by messageState
    // Full screen number pad.
    Column(Modifier.fillMaxSize().background(bg).padding(top = 40.dp, start = 24.dp, end = 24.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        T(title, 12, muted, FontWeight.Bold)
        T("Enter your PIN", 20, ink, FontWeight.ExtraBold)
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp), modifier = Modifier.padding(vertical = 6.dp)) {
            // Each dot stands for one typed digit, so "12" fills the first two dots and leaves the
            // last two hollow.
            repeat(4) { i ->
                val fill = i < pinDigits.length
                Box(Modifier.size(48.dp).clip(CircleShape).background(if (fill) accent else bg)
                    .border(2.dp, if (fill) accent else muted, CircleShape))
            }
        }
        // Tapping the row and tapping the checkbox both flip the same state, so either one toggles
        // visibility.
        Row(Modifier.clip(RoundedCornerShape(12.dp)).clickable { pinVisible = !pinVisible }.padding(8.dp),
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Checkbox(pinVisible, { pinVisible = it })
            T("Show PIN", 14, ink, FontWeight.SemiBold)
        }
        // The digits appear as plain text only while visibility is on; an empty PIN shows a muted
        // placeholder instead.
        if (pinVisible) T(pinDigits.ifEmpty { "No PIN yet" }, 16, if (pinDigits.isEmpty()) muted else accent, FontWeight.Bold)
        // Shown only while non-null, and the next key tap sets it back to null.
        message?.let {
            T(it, 13, bad, FontWeight.Bold, align = TextAlign.Center,
                modifier = Modifier.widthIn(max = 460.dp))
        }
        Column(Modifier.widthIn(max = 460.dp).padding(vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // The bottom row holds cancel, zero and backspace, so the digit keys sit in the usual
            // phone layout.
            val rows = listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"), listOf("\u2715", "0", "\u232b"))
            rows.forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(14.dp), modifier = Modifier.fillMaxWidth()) {
                    row.forEach { k ->
                        Box(Modifier.weight(1f).height(64.dp).clip(RoundedCornerShape(14.dp)).background(panel)
                            .border(1.dp, line, RoundedCornerShape(14.dp))
                            .clickable {
                                // The two symbol keys map to their own characters and digit labels
                                // map to their first character, so "7" becomes '7'.
                                val c = when (k) { "\u2715" -> '\u2715'; "\u232b" -> '\u232b'; else -> k[0] }
                                // Any key clears the message; digits are capped at four.
                                message = null
                                // Backspace on an empty PIN leaves it empty, because dropLast on
                                // "" returns "". A fifth digit is ignored, so the PIN never goes
                                // past four characters.
                                when (c) {
                                    '\u232b' -> pinDigits = pinDigits.dropLast(1)
                                    '\u2715' -> onCancel()
                                    else -> if (pinDigits.length < 4) pinDigits += c
                                }
                            },
                            contentAlignment = Alignment.Center) {
                            T(k, 26, ink, FontWeight.Bold)
                        }
                    }
                }
            }
        }
        T("ESC to cancel", 11, line)
    }
}

@Composable
fun ClosedScreen(c: ClosedInfo, onGone: () -> Unit) {
    // The clickable covers the whole screen, so a tap anywhere dismisses it.
    Column(Modifier.fillMaxSize().background(ok).clickable(onClick = onGone).padding(28.dp),
        verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        Column(Modifier.widthIn(max = 620.dp), verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally) {
            T("\u2713", 48, onOk, FontWeight.ExtraBold)
            T("TABLE " + c.table + " CLOSED", 30, onOk, FontWeight.ExtraBold, align = TextAlign.Center)
            // The tip part is added only when the tip is above zero: with a tip of 0.0 the line
            // reads just total and method.
            T(lei(c.total) + " \u00b7 " + caps(c.method) + (if (c.tip > 0.0) " \u00b7 tip " + lei(c.tip) else ""),
                16, onOk, FontWeight.Bold, align = TextAlign.Center)
            // Date reads c.at as epoch milliseconds, and the time is formatted as 24-hour hours
            // and minutes in the device's default time zone. Locale.ROOT keeps the output
            // independent of the device language.
            T("Recorded " + SimpleDateFormat("HH:mm", Locale.ROOT).format(Date(c.at))
                    + ". No fiscal receipt was printed: the fiscal device is not connected yet.",
                13, onOk, align = TextAlign.Center)
            T("The table is free again. Tap to go on.", 13, onOk.copy(alpha = 0.85f), align = TextAlign.Center)
        }
    }
}
