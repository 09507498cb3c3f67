/*
 * Renders the suggested products through CrossSellStrip inside a lazy list item, handing it the
 * product callback as onPick.
 */
package ro.gallario.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class CrossSellItem(
    private val suggested: List<Product>,
    private val onProduct: (Product) -> Unit
) {
    @Composable fun LazyItemScope.Content() {
        CrossSellStrip(suggested, onPick = onProduct)
    }
}
