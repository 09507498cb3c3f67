/*
 * Formats lei amounts to two decimals and parses typed amounts, and supplies two private Compose
 * inputs for a payment screen. Choice is a fixed-height tappable tile whose colors and check mark
 * follow the selected flag. AmountField is a controlled field: it filters each edit and passes the
 * result to onValueChange, so the caller must keep that text and pass it back as value.
 */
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
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

// ── Money ────────────────────────────────────────────────────────────────────

/** "12.50 lei" */
fun lei(v: Double): String = String.format(Locale.ROOT, "%.2f lei", v)

/**
 * Accepts a comma or a dot as the decimal point, so "12,5" gives 12.5; blank or unparsable text
 * such as "1.2.3" gives 0.0 instead of throwing.
 */
private fun num(s: String): Double =
    s.replace(',', '.').toDoubleOrNull() ?: 0.0

// ── Inputs ───────────────────────────────────────────────────────────────────

@Composable
private fun Choice(
    label: String,
    subtitle: String?,
    selected: Boolean,
    modifier: Modifier = Modifier,
    tint: Color = ink,
    onClick: () -> Unit,
) {
    // Selection is shown both by the fill and by the border, since both switch from panel/line to
    // tint.
    val bg = if (selected) tint else panel
    Column(
        modifier = modifier
            .height(72.dp)
            .clip(BtnShape)
            .background(bg)
            .border(1.dp, if (selected) tint else line, BtnShape)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 0.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        T(
            if (selected) "$label ✓" else label,
            14,
            if (selected) inkOn(tint) else ink,
            FontWeight.Bold,
            maxLines = 1,
        )
        // A null subtitle drops the second line, leaving the label alone and centered in the 72 dp
        // tile.
        if (subtitle != null) {
            T(
                subtitle,
                10,
                if (selected) inkOn(tint).copy(alpha = 0.8f) else muted,
                maxLines = 1,
            )
        }
    }
}

@Composable
private fun AmountField(
    value: String,
    onValueChange: (String) -> Unit,
    hint: String,
    modifier: Modifier = Modifier,
) {
    val style = TextStyle(
        color = ink, fontSize = 20.sp,
        fontWeight = FontWeight.Bold, fontFamily = Mono,
    )
    // Filtering runs before the callback, then the cut to 8 characters, which counts separators
    // too: pasting "1234567890" yields "12345678", and "12 lei" yields "12".
    BasicTextField(
        value = value,
        onValueChange = { v ->
            // Keep digits and decimal separators, max 8 chars.
            val ok = v.filter { it.isDigit() || it == '.' || it == ',' }
            onValueChange(ok.take(8))
        },
        modifier = modifier.card(BtnShape).padding(horizontal = 14.dp, vertical = 12.dp),
        textStyle = style,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        singleLine = true,
        cursorBrush = SolidColor(accent),
        decorationBox = { inner ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The weighted Box takes the spare width, so the "lei" suffix stays at the right
                // edge.
                Box(Modifier.weight(1f)) {
                    // The hint is drawn only while value is empty, and before inner so the field's
                    // text and cursor sit on top of it.
                    if (value.isEmpty()) {
                        T(hint, 20, line, FontWeight.Bold)
                    }
                    inner()
                }
                T("lei", 13, muted)
            }
        },
    )
}
