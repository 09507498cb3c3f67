/*
 * Supplies the column's add-table placeholder as a lazy item and passes onNew straight to
 * NewTableBox.
 */
package ro.gallario.app

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** column: Add table placeholder. */
internal class TablesColumnNewTableItem(private val onNew: () -> Unit) {
    /**
     * Fixed at 96 by 56 dp, wider than tall, unlike the band's 64 by 72.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) { NewTableBox(Modifier.size(96.dp, 56.dp), onNew) }
}
