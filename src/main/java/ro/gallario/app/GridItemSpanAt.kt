/*
 * Turns a per-item span function into one taking the grid's span scope and an index; the scope is
 * passed through unchanged.
 */
package ro.gallario.app

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

fun GridItemSpanAt(span: (LazyGridItemSpanScope, Any?) -> GridItemSpan, items: List<Any?>): (LazyGridItemSpanScope, Int) -> GridItemSpan =
    { scope, i -> span(scope, items[i]) }
