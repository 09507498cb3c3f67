/*
 * Renders one TableBox per lazy band item, finding the table by its index in items.
 */
package ro.gallario.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** band: table box per item. */
internal class TablesBandItemContent(private val items: List<TableSum>, private val vm: Vm) {
    /**
     * i must be a valid index into items.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) { TableBox(vm, items[i]) }
}
