/*
 * Draws the discount picker inside a FlowRow: four preset percentage toggles, a digits-only custom
 * field, and an APPLY button for the typed value. Each change that sets a nonzero discount is
 * wrapped in a lambda and handed to needApproval, so discount changes only when that callback runs
 * it, while clearing a preset skips approval. customPct holds the raw typed digits, kept apart
 * from the applied discount.
 */
package ro.gallario.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Discount options laid out in a FlowRow
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FlowRowScope.PayOptionsFlowContent(
    discount: MutableState<Double>,
    needApproval: (() -> Unit) -> Unit,
    customPct: MutableState<String>,
) {
    // 5/10/15/20 toggle (tap the active one to clear), then a custom %:
    // APPLY only for an in-range % that isn't the current one
    for (p in listOf(5.0, 10.0, 15.0, 20.0)) {
        val on = discount.value == p
        Choice("${p.toInt()}%", null, on, Modifier.width(84.dp)) {
            // With discount at 10.0, tapping 10% sets 0.0 at once; tapping 15% asks needApproval
            // to run the assignment to 15.0.
            if (discount.value == p) discount.value = 0.0 else needApproval { discount.value = p }
        }
    }
    BasicTextField(
        // keep digits only, at most 3
        value = customPct.value, onValueChange = {
             customPct.value = it.filter(Char::isDigit).take(3) },
        textStyle = TextStyle(color = ink, fontSize = 16.sp, fontWeight = FontWeight.Bold,
            fontFamily = Mono),
        singleLine = true,
        cursorBrush = SolidColor(accent), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        modifier = Modifier.size(width = 110.dp, height = 72.dp).card(BtnShape)
            .padding(horizontal = 12.dp, vertical = 24.dp),
        decorationBox = PayOptionsCustomPctDecoration(customPct),
    )
    // Three digits at most, so "100" passes while "150", "0" or an empty field give null and hide
    // APPLY.
    val typed = customPct.value.toIntOrNull()?.takeIf { it in 1..100 }
    // Hidden when the typed value is already applied, e.g. typed 10 with discount 10.0.
    if (typed != null && discount.value != typed.toDouble()) Choice("APPLY $typed%", null, false, Modifier.width(120.dp)) {
        needApproval { discount.value = typed.toDouble() }
    }
}

// Custom % field: a faint "0" while empty, the typed digits, then a "%" suffix.
fun PayOptionsCustomPctDecoration(customPct: MutableState<String>): @Composable (@Composable () -> Unit) -> Unit =
    { inner ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) {
                // Drawn in the same Box as inner, so the placeholder sits under the cursor and
                // disappears once a digit is typed.
                if (customPct.value.isEmpty()) T("0", 16, line, FontWeight.Bold)
                inner()
            }
            T("%", 13, muted)
        }
    }
