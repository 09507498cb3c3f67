/*
 * Holds fixed-text composable lambdas, two typed with a LazyGridItemScope receiver and two with a
 * LazyItemScope receiver, so each needs a grid or list item scope to be invoked. Each passes a
 * literal string, a size and a color to T.
 */
package ro.gallario.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal val categoriesHeader: @Composable (LazyGridItemScope.() -> Unit) = {
    T(
        "CATEGORIES", 20,
        accentText, FontWeight.Bold,
        Modifier.padding(vertical = 10.dp),
    )
}

internal val loadingProductsText: @Composable (LazyGridItemScope.() -> Unit) = {
    T("Loading the products\u2026", 14, muted)
}

internal val addingNowText: @Composable (LazyItemScope.() -> Unit) = {
    T(
        "ADDING NOW \u00b7 NOT SENT YET", 10,
        accentText, FontWeight.Bold,
        Modifier.padding(top = 2.dp),
    )
}

/**
 * Names modifier, so T's fourth argument, skipped here, takes its default.
 */
internal val emptyOrderText: @Composable (LazyItemScope.() -> Unit) = {
    T(
        "Nothing here yet. Tap a product to add it.",
        13, muted,
        modifier = Modifier.padding(6.dp),
    )
}
