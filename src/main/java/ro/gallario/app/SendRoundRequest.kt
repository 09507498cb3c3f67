/*
 * Sends a table's cart lines as one round, then clears that cart, updates the table summary and
 * shows a confirmation.
 */
package ro.gallario.app

import org.json.JSONArray
import org.json.JSONObject

internal class SendRoundRequest(
  private val lines: List<CartLine>,
  private val vm: Vm,
  private val t: TableSum,
) {
  suspend fun run() {
    val a = lines.map { l ->
      JSONObject().put("productId", l.product.id).put("qty", l.qty).put("note", l.note)
        .put("options", JSONArray(l.chosen.map { (g, o, q) ->
          JSONObject().put("groupId", g.id).put("id", o.id).put("qty", q)
        }))
    }
    val body = JSONObject().put("lines", JSONArray(a))
    val j = Api.call(vm.prefs, "POST", "/pos/tables/${t.id}/rounds", body, vm.session)
    val d = Parse.detail(j.getJSONObject("table"))
    vm.carts.remove(t.id)
    // Replaces the summary in place; a table absent from the list is not added.
    vm.tables = vm.tables.map { if (it.id == d.sum.id) d.sum else it }
    // Detail changes only if this table is still selected.
    if (vm.selectedId == t.id) vm.detail = d
    vm.say(caps("Order sent"), "Table ${t.number} · ${lines.sumOf { it.qty }} products")
  }
}
