package ro.gallario.app

import org.json.JSONObject

/** live changes quietly refresh, without a blocking spinner */
internal class ConnectEvent(
  private val vm: Vm,
  private val what: String,
  private val json: JSONObject,
) {
  fun run() {
    if (vm.waiter == null) return // only a signed-in till handles events
    when (what) {
      "catalog" -> if (vm.station == null) vm.loadCatalog() // a product-list change — refresh in place
      "stock" -> {
        // the open stock view follows every stock change
        if (vm.stockOpen) vm.loadKitchenProducts()
        if (vm.station == null) {
          // a stock change this device made itself in the last 15 s gets no heads-up
          val own = vm.ownStock.remove("${json.optString("name")}|${json.optBoolean("out")}")
          // No mark, or one 15 000 ms or older, counts as someone else's change.
          if (own == null || System.currentTimeMillis() - own >= 15_000L) {
            vm.stockMsgs = vm.stockMsgs + StockMsg(json.optString("name"), json.optBoolean("out"))
            Sound.play(vm.getApplication())
          }
          vm.loadCatalog()
        } else vm.refresh()
      }
      else -> vm.refresh()
    }
  }
}
