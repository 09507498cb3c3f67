/*
 * Stores each edit of a line's quantity field as that item's draft in the shared drafts map, keyed
 * by itemId, after clearing the leaving flag.
 */
package ro.gallario.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

// Keeps only digits and decimal separators ('.' or ','), capped at 10 characters.
internal class DraftEditHandler(
    private val drafts: SnapshotStateMap<Long, String>,
    private val line: CountLine,
    private val leaving: MutableState<Boolean>,
) : (String) -> Unit {
    override fun invoke(v: String) {
        leaving.value = false
        val l = line.itemId
        // Example: "12a,5" becomes "12,5".
        val s = buildString { v.forEach { if (it.isDigit() || it == '.' || it == ',') append(it) } }
        drafts[l] = s.take(10)
    }
}
