package ro.gallario.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Item content for the list of rounds: one [RoundCard] per round.
 */
internal class RoundItems(
    private val items: List<Round>
) {
    @Composable fun LazyItemScope.Content(index: Int) {
        // Index must lie within items; out of range throws rather than skipping.
        val r = items[index]
        RoundCard(r = r)
    }
}
