package ro.gallario.app

import android.content.Context
import org.json.JSONObject

/** Reprint from history: the server request may fail, the receipt is printed regardless. */
internal suspend fun receiptReprint(
	context: Context,
	receipt: JSONObject,
	vm: Vm
) {
	// Any failure of the server call is swallowed, so printing still happens.
	runCatching {
		vm.admin("POST", "/pos/admin/receipts/${receipt.optString("id")}/reprint")
	}
	Printer.html(
		context,
		"Sample Bistro · Receipt table ${receipt.optInt("tableNumber")}",
		receiptHtml(receipt)
	)
}
