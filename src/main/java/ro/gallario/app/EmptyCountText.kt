package ro.gallario.app

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// The detail's empty states. When the count's scope is empty it says so; when a search
// matched nothing it names what it searched for; when nothing is left to count it reads
// as done.
@Composable
internal fun LazyItemScope.EmptyCountText(
    lines: List<CountLine>,
    q: String,
) {
    val msg =
        when {
            lines.isEmpty() -> "This count has no items."
            q.isNotEmpty() -> "No item matches \"$q\"."
            else -> "Everything is counted."
        }
    T(
        msg,
        14,
        muted,
        modifier = Modifier.padding(top = 12.dp),
    )
}
