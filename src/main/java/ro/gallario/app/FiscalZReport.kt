package ro.gallario.app

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/** Z report: requested from the server and printed, then the confirmation closes and the tab reloads. */
internal suspend fun fiscalZReport(
	context: Context,
	vm: Vm,
	note: MutableState<String?>,
	confirmZ: MutableState<Boolean>,
	reload: MutableIntState
) {
	// note ends up null on success, or holds the ApiException message otherwise.
	note.value = try {
		val report = vm.admin("POST", "/pos/admin/z")
		Printer.html(context, "Sample Bistro · Z report", reportHtml("Z", report))
		null
	} catch (e: ApiException) {
		e.message
	}
	// Runs after success or ApiException alike, so the confirmation always closes and the tab
	// reloads.
	confirmZ.value = false
	reload.intValue++
}
