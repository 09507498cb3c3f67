package ro.gallario.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Item content for the cart lines: one [AddingLine] per line, with a remembered
 * note click for the line's index.
 */
internal class IndexedLineItems(
    private val items: List<CartLine>,
    private val vm: Vm,
    private val onNote: (Int) -> Unit
) {
    @Composable fun LazyItemScope.Content(index: Int) {
        val line = items[index]
        // Reused across recompositions until onNote or index changes, so a line that moves gets a
        // handler with its new index.
        val onTap = remember(onNote, index) { NoteClick(onNote, index) }
        AddingLine(vm = vm, index = index, line = line, onTap = onTap)
    }
}
