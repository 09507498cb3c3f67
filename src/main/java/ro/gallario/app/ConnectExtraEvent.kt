package ro.gallario.app

import org.json.JSONObject

/** hands a live event on to [Vm.extraEvent] */
internal class ConnectExtraEvent(
  private val vm: Vm,
  private val type: String,
  private val json: JSONObject,
) {
  /**
   * Returns at once when no waiter is set; otherwise suspends until extraEvent finishes.
   */
  suspend fun run() {
    // only a signed-in till handles events
    if (vm.waiter == null) return
    vm.extraEvent(type, json)
  }
}
