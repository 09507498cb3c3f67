package ro.gallario.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * No-argument action bound to one receipt. It forwards the receipt and the captured states to
 * receiptsTabAction, in constructor order.
 */
class AdminReceiptsLambda2(
	val scope: CoroutineScope,
	val busy: MutableState<Any?>,
	val vm: Vm,
	val receipt: JSONObject,
	val selected: MutableState<Any?>,
	val note: MutableState<Any?>,
	val open: MutableState<Any?>,
	val confirm: MutableState<Any?>,
	val pending: MutableState<Any?>,
	val reload: MutableIntState
) : Function0<Unit> {
	override fun invoke() = receiptsTabAction(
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
