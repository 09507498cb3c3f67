package ro.gallario.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** band: table box per item. */
private class TablesBandItemContent(private val items: List<TableSum>, private val vm: Vm) : @Composable LazyItemScope.(Int) -> Unit {
    /**
     * Reads items by index, so i must stay below items.size.
     */
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) { TableBox(vm, items[i]) }
}
