package ro.gallario.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** column: table box per item. */
private class TablesColumnItemContent(private val items: List<TableSum>, private val vm: Vm) : @Composable LazyItemScope.(Int) -> Unit {
    /**
     * Reads items by index, so i must stay below items.size or this throws.
     */
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) { TableBox(vm, items[i]) }
}
