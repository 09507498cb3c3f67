/*
 * Renders one TableBox per lazy column item, finding the table by its index in items.
 */
package ro.gallario.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** column: table box per item. */
internal class TablesColumnItemContent(private val items: List<TableSum>, private val vm: Vm) {
    /**
     * i must be a valid index into items.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) { TableBox(vm, items[i]) }
}
