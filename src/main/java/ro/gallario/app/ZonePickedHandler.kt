/*
 * Each zone pick launches startCount in scope, so this call returns at once while the count is
 * created and then opened, or its error is shown.
 */
package ro.gallario.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Starts a new count in the picked zone.
class ZonePickedHandler(
    private val scope: CoroutineScope,
    private val onOpen: (String) -> Unit,
    private val vm: Vm,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val reload: MutableIntState,
) : (String) -> Unit {
    override fun invoke(zone: String) {
        // Every pick launches its own coroutine, even if an earlier start is still running.
        scope.launch {
            startCount(
                onOpen,
                vm,
                zone,
                busy,
                error,
                reload,
            )
        }
    }
}
