package ro.gallario.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * No-argument action bound to one receipt. It forwards the receipt and the captured states to
 * voidReceipt, in constructor order.
 */
class VoidReceiptAction(
	val scope: CoroutineScope,
	val busy: MutableState<Boolean>,
	val vm: Vm,
	val receipt: JSONObject,
	val selected: MutableState<JSONObject?>,
	val note: MutableState<String?>,
	val open: MutableState<Boolean>,
	val confirm: MutableState<Boolean>,
	val pending: MutableState<String?>,
	val reload: MutableIntState
) : () -> Unit {
	override fun invoke() = voidReceipt(
		scope,
		busy,
		vm,
		receipt,
		selected,
		note,
		open,
		confirm,
		pending,
		reload
	)
}
