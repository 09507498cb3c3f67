package ro.gallario.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

// Creates a count for the zone and opens it; on an API error shows the reason and
// reloads the list.
internal suspend fun startCount(
    onOpen: (String) -> Unit,
    vm: Vm,
    zone: String,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    reload: MutableIntState,
) {
    busy.value = true
    try {
        val o =
            vm.counts(
                "POST",
                "/pos/counts",
                JSONObject().put("zone", zone),
            )
        val r = parseCount(o)
        onOpen(r.id)
    } catch (e: ApiException) {
        // On an API error the reason is shown and reload is incremented so the list loads again.
        // In that case nothing is opened.
        error.value = why(e)
        reload.intValue++
    }
    busy.value = false
}
