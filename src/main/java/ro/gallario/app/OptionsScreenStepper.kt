/*
 * Renders a quantity stepper that reads and writes a shared MutableIntState, so whoever owns qty
 * sees each change at once. The minus and plus buttons change the count by one and disable
 * themselves at the bounds, so they never push it below 1 or above 99.
 */
package ro.gallario.app

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** qty stepper (− value +). */
internal class OptionsScreenStepper(
    private val qty: MutableIntState,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() { Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // Enabled only above 1: at 2 one tap gives 1, and the button then disables, so a decrement
        // never goes below 1.
        SignButton("\u2212", size = 40.dp, enabled = qty.intValue > 1) { qty.intValue = qty.intValue - 1 }
        // A fixed 44 by 40 dp box with the buttons' shape and outline shows the current count
        // centred.
        Box(Modifier.size(44.dp, 40.dp).clip(BtnShape).border(1.dp, line, BtnShape), contentAlignment = Alignment.Center) { T(qty.intValue.toString(), sp = 16, weight = FontWeight.Bold) }
        // Enabled only below 99: at 98 one tap gives 99, and the button then disables.
        SignButton("+", size = 40.dp, enabled = qty.intValue < 99) { qty.intValue = qty.intValue + 1 }
    } }
}
