/*
 * Renders a product's option groups as a composable called with a horizontal padding. The caller
 * supplies which groups are still unsatisfied, a pick counter per group, a carousel toggle and the
 * card renderer for each option. Each composition reads `carousel.value` to choose between one
 * swipeable row and a wrapping layout.
 */
package ro.gallario.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// A product's option groups: each group gets a header with its name and a required/optional
// hint derived from min/max and the current pick count, followed by its option cards.
internal class OptionsGroupsContent(
  private val product: Product,
  private val missing: List<Group>,
  private val countIn: (Group) -> Int,
  private val carousel: MutableState<Boolean>,
  private val optionCard: @Composable (Group, Opt) -> Unit,
) : @Composable (Dp) -> Unit {
/**
 * `FlowRow` is an experimental layout API, so the opt-in is required.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable override fun invoke(padding: Dp) {
  product.groups.forEach { group ->
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
      // Membership in `missing` is the only thing that turns the hint into the bold `bad` style.
      val short = group in missing
      val n = countIn(group)
      // Example: min 2, not single, in `missing`, 1 picked gives "required · choose at least 2 · 1
      // chosen"; min 0 and max 3 gives "optional · up to 3".
      val want = when {
        group.min > 0 && short -> (if (group.single) "required · choose 1" else "required · choose at least ${group.min}") +
          if (n == 0) " · nothing chosen yet" else " · $n chosen"
        // A required group that is not in `missing` shows this text whatever `n` is.
        group.min > 0 -> "required · chosen ✓"
        group.max > 0 -> "optional · up to ${group.max}"
        else -> "optional"
      }
      // The hint takes the leftover width and is cut to one line, so the name and the swipe count
      // stay visible.
      Row(Modifier.padding(horizontal = padding), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        T(caps(group.name), 13, weight = FontWeight.Bold, maxLines = 1)
        T(want, 12, if (short) bad else muted,
          if (short) FontWeight.Bold else FontWeight.Normal, Modifier.weight(1f), 1)
        // The option count appears only in carousel mode and only for more than four options.
        if (carousel.value && group.items.size > 4) T("${group.items.size} options · swipe ›", 12, muted, maxLines = 1)
      }
      // Carousel mode swipes the options in one row, with a trailing fade hinting at more to the
      // right; otherwise the options wrap onto as many rows as needed.
      if (carousel.value) {
        Box {
          LazyRow(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp),
            contentPadding = PaddingValues(start = padding, end = 56.dp),
          ) { items(group.items, key = { it.id }) { o -> optionCard(group, o) } }
          // `matchParentSize` sizes the overlay to the row without changing how the row is
          // measured.
          Box(Modifier.matchParentSize()) {
            Box(Modifier.align(Alignment.CenterEnd).width(72.dp).fillMaxHeight().background(Brush.horizontalGradient(listOf(bg.copy(alpha = 0f), bg))))
          }
        }
      } else {
        // The `FlowRow` gives its cards no keys, unlike the carousel.
        FlowRow(
          Modifier.padding(horizontal = padding),
          horizontalArrangement = Arrangement.spacedBy(8.dp),
          verticalArrangement = Arrangement.spacedBy(8.dp),
        ) { group.items.forEach { o -> optionCard(group, o) } }
      }
    }
  }
}
}
