package ro.gallario.app

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Shared state for the whole Pay screen. */
private class PayData {
    /**
     * Every field is Compose snapshot state, so assigning it from the extension functions below
     * recomposes whatever reads it.
     */
    var bill by mutableStateOf(Bill())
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
            vm.pay(sum, discountLei, total)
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
