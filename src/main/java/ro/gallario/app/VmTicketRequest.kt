package ro.gallario.app

import org.json.JSONArray
import org.json.JSONObject

/** Posts an action on a ticket with an optional reason and the ids of the products taken out, then refreshes. */
internal suspend fun Vm.ticketRequest(reason: String?, outIds: List<String>, id: String, what: String) {
    try {
        val body = JSONObject()
        if (reason != null) body.put("reason", reason)
        if (outIds.isNotEmpty()) body.put("outProductIds", JSONArray(outIds))
        Api.call(prefs, "POST", "/pos/tickets/$id/$what", body, session)
    } finally {
        // Runs even when the call throws, so the state is reloaded after a failed action too.
        refresh()
    }
}
