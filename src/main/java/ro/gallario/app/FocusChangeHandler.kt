/*
 * Reacts to focus changes of one line's quantity field, using had to remember whether the field
 * was focused on the previous call.
 */
package ro.gallario.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusState

// When focus leaves the quantity field, an unchanged draft is dropped and a changed,
// valid one is saved.
internal class FocusChangeHandler(
    private val editable: Boolean,
    private val drafts: SnapshotStateMap<Long, String>,
    private val line: CountLine,
    private val changed: (CountLine) -> Boolean,
    private val invalid: (CountLine) -> Boolean,
    private val save: (List<Pair<Long, String>>, () -> Unit) -> Unit,
    private val had: MutableState<Boolean>,
) : (FocusState) -> Unit {
    override fun invoke(f: FocusState) {
        // Acts only when focus goes from focused to unfocused on an editable sheet; a blur with
        // had false does nothing.
        if (had.value && !f.isFocused && editable) {
            // If the item has no draft, nothing is dropped or saved.
            drafts[line.itemId]?.let { qty ->
                when {
                    !changed(line) -> drafts.remove(line.itemId)
                    // An invalid draft stays in the map, unsaved.
                    invalid(line) -> {}
                    else -> save(listOf(line.itemId to qty)) {}
                }
            }
        }
        // Updated on every call, even when editable is false.
        had.value = f.isFocused
    }
}
