/*
 * Sends a typed or spoken command transcript to the server and passes the reply to the view
 * model's stock handler.
 */
package ro.gallario.app

import org.json.JSONArray
import org.json.JSONObject

// ── Stock commands ────────────────────────────────────────────────────────────

internal class CommandRequest(
  private val t: String,
  private val spoken: Boolean,
  private val alternatives: List<String>,
  private val confidence: Float?,
  private val vm: Vm,
) {
  suspend fun run() {
    val body = JSONObject()
      .put("transcript", t).put("source", if (spoken) "voice" else "text")
      .put("alternatives", JSONArray(alternatives))
    // Confidence goes out only when non-null and at least zero.
    if (confidence != null && confidence >= 0) body.put("confidence", confidence.toDouble())
    vm.stockAnswer(Api.call(vm.prefs, "POST", "/commands", body))
  }
}
