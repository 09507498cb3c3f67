package ro.gallario.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

internal class SaveDraftsHandler(
    private val scope: CoroutineScope,
    private val saveGuard: Mutex,
    private val vm: Vm,
    private val id: String,
    private val drafts: SnapshotStateMap<Long, String>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val count: MutableState<StockCount?>,
) : (
        List<Pair<Long, String>>,
        () -> Unit,
    ) -> Unit {
    override fun invoke(
        items: List<Pair<Long, String>>,
        done: () -> Unit,
    ) {
        // Every call passes the same saveGuard, id, drafts and state holders. Only the items to
        // save and the done callback differ from call to call.
        saveDrafts(
            scope,
            saveGuard,
            vm,
            id,
            drafts,
            busy,
            error,
            count,
            items,
            done,
        )
    }
}
