package ro.gallario.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Header item of the product grid: the category title (with a back-to-categories
// button while not searching), the allergy-free toggle and the allergy notes.
@Composable
fun LazyGridItemScope.OrderGridItem(
    wide: Boolean,
    table: TableSum,
    vm: Vm,
    allergyFree: Boolean,
    onAllergyFree: (Boolean) -> Unit,
    q: String,
    onCategory: (String?) -> Unit,
    products: List<Product>,
    category: String?,
) {
    // Two stacked rows: the category title (+ back-to-categories button) and
    // the allergy-free toggle on narrow screens.
    Column(
        modifier = Modifier.padding(bottom = 4.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Hidden during a search, when the title counts matches instead of naming a category.
            if (q.isEmpty()) {
                Box(
                    Modifier
                        .height(44.dp)
                        .soft(BtnShape, 6.dp)
                        .clip(BtnShape)
                        .background(panel)
                        .border(1.dp, line, BtnShape)
                        .clickable(role = Role.Button) { onCategory(null) }
                        .padding(horizontal = 14.dp),
                    contentAlignment = Alignment.Center
                ) { T("‹ CATEGORIES", 12, weight = FontWeight.Bold, maxLines = 1) }
            }
            // weight(1f) gives the title the leftover width, pushing the wide-screen toggle to the
            // row's end. With a query and 3 matches it reads "3 FOUND"; a null category shows an
            // empty title.
            T(
                if (q.isNotEmpty()) "${products.size} FOUND" else caps(category ?: ""), 20,
                accentText, FontWeight.Bold, Modifier.weight(1f), 1
            )
            // Wide screens: toggle after the title.
            if (wide && table.allergies.isNotEmpty() && vm.catalog.allergensKnown) {
                AllergyFreeButton(allergyFree, onAllergyFree)
            }
        }
        // Narrow screens: allergy-free toggle on its own line.
        if (!wide && table.allergies.isNotEmpty() && vm.catalog.allergensKnown) {
            // Opposite wide test to the row above, so the toggle is drawn at most once.
            AllergyFreeButton(allergyFree, onAllergyFree)
        }
        // Warn when allergens are unchecked; otherwise, with the toggle on, say
        // what "allergy-free" fades.
        if (table.allergies.isNotEmpty() && !vm.catalog.allergensKnown) {
            // Takes precedence over the faded note: with allergens unknown no toggle is drawn, yet
            // allergyFree may still be true.
            T("No product's allergens have been checked yet: ask the Kitchen before ordering for this table.", 12, bad)
        } else if (allergyFree) {
            // Allergies ["gluten", "nuts"] read as "gluten or nuts".
            T("Faded: products that contain ${table.allergies.joinToString(" or ")} (this " +
                "table's allergies), and products whose allergens are not known. Adding one asks for confirmation.", 12, bad)
        }
    }
}
