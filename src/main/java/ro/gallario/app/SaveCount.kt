package ro.gallario.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * PUT the rows whose draft still holds what we sent. A draft edited while
 * the request was in flight is kept; only drafts still equal to the sent
 * value are cleared once the server answers.
 *
 * [lock] keeps passes from overlapping, so their writes land in order.
 * [then] runs whether the flush sent or there was nothing to send.
 */
internal suspend fun saveCount(
    lock: Mutex,
    what: List<Pair<Long, String>>,
    then: () -> Unit,
    vm: Vm,
    id: String,
    drafts: SnapshotStateMap<Long, String>,
    saving: MutableState<Boolean>,
    count: MutableState<StockCount?>,
    error: MutableState<String?>,
) = lock.withLock {
    // Only rows whose draft hasn't changed since they were handed over.
    val lines = what.filter { (itemId, sent) -> drafts[itemId] == sent }
    // Nothing to send leaves saving untouched.
    if (lines.isEmpty()) return@withLock then()
    saving.value = true
    try {
        val body = JSONObject().put("lines", JSONArray(lines.map { (itemId, draft) ->
            val qty = qtyOf(draft)
            // Whole quantities are sent as integers.
            JSONObject().put("itemId", itemId).put("qty", when {
                qty == null -> JSONObject.NULL
                // 3.0 goes as 3 and 2.5 stays 2.5.
                qty % 1.0 == 0.0 && qty < 1E15 -> qty.toLong()
                else -> qty
            })
        }))
        count.value = parseCount(vm.counts("PUT", "/pos/counts/$id", body))
        // Re-check each draft after the await. A row edited while the request was in flight no
        // longer equals what was sent, so it stays for a later pass.
        lines.forEach { (itemId, sent) -> if (drafts[itemId] == sent) drafts.remove(itemId) }
        error.value = null
        then()
    } catch (e: ApiException) {
        // On an API failure the drafts stay and then is not run, so the edits can be retried.
        error.value = "Not saved. ${e.why()}"
    } finally {
        // Cleared on every exit, including exceptions other than ApiException.
        saving.value = false
    }
}
