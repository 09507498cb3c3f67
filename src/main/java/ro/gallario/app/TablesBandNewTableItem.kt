/*
 * Supplies the band's add-table placeholder as a lazy item and passes onNew straight to
 * NewTableBox.
 */
package ro.gallario.app

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** band: Add table placeholder. */
internal class TablesBandNewTableItem(private val onNew: () -> Unit) {
    /**
     * Fixed at 64 by 72 dp, taller than wide.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) { NewTableBox(Modifier.size(64.dp, 72.dp), onNew) }
}
