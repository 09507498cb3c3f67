/*
 * Posts to the X-report endpoint and prints the result as HTML. The note is set to null on success
 * or to the ApiException message.
 */
package ro.gallario.app

import android.content.Context
import androidx.compose.runtime.MutableState

/** X report: requested from the server and printed. */
internal suspend fun fiscalXReport(
	context: Context,
	vm: Vm,
	note: MutableState<String?>
) {
	note.value = try {
		val report = vm.admin("POST", "/pos/admin/x")
		Printer.html(context, "Sample Bistro · X report", reportHtml("X", report))
		null
	} catch (e: ApiException) {
		e.message
	}
}
