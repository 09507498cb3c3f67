/*
 * Shows a dimmed full-screen overlay with a four-digit PIN pad that asks a manager to approve
 * protocol or a discount for a table. Each keypad press edits the `pin` state. An effect keyed on
 * `pin` runs the suspend `check` once four digits are in, stores whatever message it returns and
 * resets the PIN. Tapping the backdrop or the ✕ key calls `onDismiss`, and every key is disabled
 * while `check` is running.
 */
package ro.gallario.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

// ─── Manager PIN prompt (protocol, discounts) ────────────────
// `check(pin)` returns an error message to show under the dots, or null.
@Composable
private fun ManagerPin(table: Int, onDismiss: () -> Unit, check: suspend (String) -> String?) {
    var pin by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    // Submits once four digits are entered, then clears the PIN.
    LaunchedEffect(pin) {
        // The `busy` guard together with the disabled keys means `pin` can't change mid-check, so
        // the effect isn't cancelled and restarted before `check` returns. The keypad caps input
        // at four, so in practice this fires at exactly four digits.
        if (pin.length >= 4 && !busy) {
            busy = true
            error = check(pin)
            busy = false
            // Clearing `pin` relaunches the effect, but with an empty PIN it does nothing; it also
            // empties the dots and lets the error show.
            pin = ""
        }
    }

    Box(modifier = Modifier.fillMaxSize().background(Color(0xE60C0D0C)).clickable(onClick = onDismiss),
        contentAlignment = Alignment.Center) {
        Column(
            Modifier.padding(16.dp).card().blockTouches().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            T("APPROVAL NEEDED · TABLE $table", 16, fontWeight = FontWeight.Bold)
            T("A manager's PIN · needed for PROTOCOL or a DISCOUNT", 12, color = muted,
                textAlign = TextAlign.Center)

            // 4 dots, filled in the accent colour as digits are entered.
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Dot `i` is filled when `i < pin.length`, so with the PIN "12" dots 0 and 1 are
                // filled and dots 2 and 3 stay hollow.
                repeat(4) { i ->
                    Box(Modifier.size(16.dp).clip(CircleShape)
                        .background(if (i < pin.length) accent else panel)
                        .border(2.dp, if (i < pin.length) accent else line, CircleShape))
                }
            }
            // Error slot keeps a fixed height whether or not there's a message, so the layout
            // below doesn't shift.
            Box(Modifier.height(20.dp), contentAlignment = Alignment.TopStart) {
                // The message shows only while the PIN is empty, which is the state right after a
                // check resets it; the next key press sets `error` to null.
                error?.takeIf { pin.isEmpty() }?.let { T(it, 12, color = bad, fontWeight = FontWeight.Bold) }
            }

            // Keypad — solid buttons with a border.
            listOf("123", "456", "789", "✕0⌫").forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Each row string is walked one character at a time, so the last row gives
                    // cancel, zero and backspace.
                    row.forEach { c ->
                        val fn = {
                            when {
                                // A fifth digit is ignored, and backspace on an empty PIN leaves
                                // it empty.
                                c.isDigit() -> if (pin.length < 4) pin += c
                                c == '⌫' -> pin = pin.dropLast(1)
                                else -> onDismiss()
                            }
                            error = null
                        }
                        // Any press, dismiss included, clears `error` after applying its action.
                        Box(
                            Modifier.size(76.dp, 60.dp).clip(BtnShape).background(bg).border(1.dp, line, BtnShape)
                                .clickable(enabled = !busy, role = Role.Button, onClick = fn),
                            contentAlignment = Alignment.Center
                        ) { T("$c", 22, color = if (c.isDigit()) ink else muted, fontWeight = FontWeight.Bold) }
                    }
                }
            }
            T("Recorded with the manager and the signed-in waiter.", 11, color = muted)
        }
    }
}
