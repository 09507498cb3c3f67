package ro.gallario.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Cross-sell engine ("goes well with") — pure + composable.
 *
 * Given the lines a shopper is adding and the catalog, it resolves the deduped set of
 * static `crossSells` cups not already in the order that are currently orderable, capped
 * at [limit] (6).
 *
 * Pure function with no Android dependencies.
 */
fun crossSellsFor(adding: List<CartLine>, catalog: Catalog, limit: Int = 6): List<Product> {
    if (adding.isEmpty()) return emptyList()
    // Only the lines being added count as in the cart. Example: adding A (suggests C, B, D) and B
    // (suggests D, E) gives C, B, D, E, then C, D, E after dropping B.
    val inCartIds = adding.map { it.product.id }.toSet()

    // Index current catalog products by id.
    val index = HashMap<String, Product>()
    // If the catalog repeats an id, the last product with that id wins.
    for (p in catalog.products) index[p.id] = p

    // Deduped union of current catalog cups' static cross-sells, first-seen order, drop
    // anything already in the cart, keep only currently-orderable cups, cap at [limit].
    val ids = adding
        .flatMap { index[it.product.id]?.crossSells ?: it.product.crossSells }
        .distinct()
        .filterNot { it in inCartIds }

    // Orderable is checked after dedup and before take, so unorderable cups never use up slots.
    // Ids missing from the catalog are dropped. limit 0 gives an empty list, and a negative limit
    // makes take throw.
    return ids.mapNotNull { index[it] }.filter { it.orderable }.take(limit)
}

/**
 * "Goes well with" upsell strip: a labelled horizontally-scrolling row of quick-add cup
 * cards. Tapping a card passes its product to [onPick]. Renders nothing when there are
 * no suggestions.
 */
@Composable
fun CrossSellStrip(products: List<Product>, modifier: Modifier = Modifier, onPick: (Product) -> Unit) {
    // The label is skipped too, so nothing is drawn.
    if (products.isEmpty()) return
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        T(
            "GOES WELL WITH", sp = 10, color = muted, weight = FontWeight.Bold,
            modifier = Modifier.padding(top = 2.dp),
        )
        Row(
            Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            for (cs in products) {
                // Clip comes before background so the fill is rounded. Clickable comes before
                // padding so the padding is also tappable.
                Row(
                    Modifier
                        .width(196.dp)
                        .clip(CardShape)
                        .background(panel)
                        .border(1.dp, line, CardShape)
                        .clickable(onClickLabel = "Add ${cs.name}", role = Role.Button) { onPick(cs) }
                        .padding(8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Pic(cs.image, Modifier.size(40.dp).clip(RoundedCornerShape(8.dp)))
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        T(cs.name, sp = 12, weight = FontWeight.Bold, maxLines = 1)
                        // A null price shows an empty line, so every card keeps the same height.
                        T((cs.price?.let { money(it) } ?: ""), sp = 11, color = muted, maxLines = 1)
                    }
                    Box(
                        Modifier.size(28.dp).clip(RoundedCornerShape(8.dp)).background(accent),
                        contentAlignment = Alignment.Center,
                    ) { T("+", sp = 16, weight = FontWeight.Bold, color = onAccent) }
                }
            }
        }
    }
}
