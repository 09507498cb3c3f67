/*
 * Holds every argument for an order screen and passes them unchanged to Order when composed.
 */
package ro.gallario.app

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class OrderContent(
    private val vm: Vm,
    private val modifier: Modifier,
    private val title: String,
    private val subtitle: String,
    private val onOpen: (String) -> Unit,
    private val onBack: (String) -> Unit,
    private val weight: Float,
    private val enabled: Boolean,
    private val onNote: (Int) -> Unit,
    private val expanded: Boolean,
    private val count: Int
) {
    @Composable fun Content() {
        // The arguments are positional, so their order must match Order's parameter list; swapping
        // callbacks or flags of the same type would still compile.
        Order(vm, modifier, title, subtitle, onOpen, onBack, weight, enabled, onNote, expanded, count)
    }
}
