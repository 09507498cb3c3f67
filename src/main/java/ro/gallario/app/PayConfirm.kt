/*
 * Builds a JSON payment body from the form state, posts it through vm.pay, then on success shows a
 * toast, clears the form, reloads the bill and returns to split mode. busy is cleared in finally
 * on every exit path, including the early return.
 */
package ro.gallario.app

import androidx.compose.runtime.MutableState
import org.json.JSONArray
import org.json.JSONObject

// Sends the payment for the table, then resets the form and reloads the bill
suspend fun payConfirm(
    tip: Double,
    got: Double,
    vm: Vm,
    t: TableSum,
    discount: MutableState<Double>,
    protocol: MutableState<Boolean>,
    method: MutableState<String?>,
    chosen: MutableState<Set<String>?>,
    approval: MutableState<String?>,
    received: MutableState<String>,
    tipPct: MutableState<Int?>,
    customTip: MutableState<String?>,
    approvedBy: MutableState<String>,
    discountOpen: MutableState<Boolean>,
    bill: MutableState<Bill?>,
    error: MutableState<String?>,
    split: MutableState<Boolean>,
    busy: MutableState<Boolean>,
) {
    try {
        val body = JSONObject().put("tip", tip).put("discountPct", discount.value)
        // Protocol and method are exclusive: a protocol payment sends no method.
        if (protocol.value) body.put("protocol", true) else body.put("method", method.value)
        chosen.value?.let { body.put("units", JSONArray(it.toList())) }
        approval.value?.let { body.put("approval", it) }
        // Sends the parsed amount got, and only for cash with something typed in received.
        if (method.value == "cash" && received.value.isNotBlank()) body.put("received", got)
        val res = vm.pay(t.id, body)
        // A closed result returns before the toast and reset, leaving the form as filled.
        if (res.optBoolean("closed")) return
        val pay = res.getJSONObject("payment")
        vm.toast =
            Toast(
                caps("Paid " + lei(pay.optDouble("total"))),
                "${res.optInt("productsLeft")} products left · ${lei(res.optDouble("left"))} to pay",
            )
        // reset the form, reload the table bill, back to split
        chosen.value = null
        method.value = null
        tipPct.value = null
        customTip.value = null
        received.value = ""
        discount.value = 0.0
        protocol.value = false
        approval.value = null
        approvedBy.value = ""
        discountOpen.value = false
        payScreenLoad(vm, t, bill, error)
        split.value = true
    } catch (e: ApiException) {
        // Only ApiException is shown; other exceptions propagate after finally runs.
        error.value = e.message
    } finally {
        busy.value = false
    }
}
