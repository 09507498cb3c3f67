/*
 * Wraps the captured states as a (Boolean) -> Unit callback whose invoke forwards them, with the
 * taken flag, to fiscalCameraConfirm in constructor order.
 */
package ro.gallario.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope

class FiscalPhotoHandler(
	val scope: CoroutineScope,
	val vm: Vm,
	val busy: MutableState<Boolean>,
	val file: File,
	val note: MutableState<String?>,
	val reload: MutableIntState
) : (Boolean) -> Unit {
	override fun invoke(taken: Boolean) = fiscalCameraConfirm(
		scope,
		vm,
		busy,
		file,
		note,
		reload,
		taken
	)
}
