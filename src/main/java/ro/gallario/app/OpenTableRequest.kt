/*
 * Opens a table on the server, stores the returned table as the selected one with its detail, then
 * calls done.
 */
package ro.gallario.app

import org.json.JSONArray
import org.json.JSONObject

// ── Table rounds ──────────────────────────────────────────────────────────────

internal class OpenTableRequest(
  private val number: Int,
  private val people: Int,
  private val allergies: List<String>,
  private val vm: Vm,
  private val done: () -> Unit,
) {
  suspend fun run() {
    val o = JSONObject().put("number", number).put("people", people).put("allergies", JSONArray(allergies))
    val j = Api.call(vm.prefs, "POST", "/pos/tables", o, vm.session)
    val t = j.getJSONObject("table")
    val d = Parse.detail(t)
    // Drops any existing entry with that id before appending, so the list never holds it twice.
    vm.tables = vm.tables.filter { it.id != d.sum.id } + d.sum
    vm.selectedId = d.sum.id; vm.detail = d; done()
  }
}
