/*
 * Draws a four-digit PIN pad and a confirmation screen for a table that has just been closed. The
 * PIN pad keeps no state of its own. The caller passes holders for the digits, the show-PIN flag
 * and an error message, and each tap writes back into them, so the caller reads the typed digits
 * and sets any message. Cancelling goes back through onCancel. The closed-table screen only
 * renders a ClosedInfo and calls onGone on any tap.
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
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
private fun pinUi(pinState: MutableState<String>, pinText: String, visibleState: MutableState<Boolean>,
                  messageState: MutableState<String?>, onCancel: () -> Unit) {
    // These delegates write straight into the caller's MutableState, so every assignment below
    // changes state the caller owns and triggers recomposition.
    var pinDigits by pinState
    var pinVisible by visibleState
    var message by messageState
    // Full screen number pad.
    Column(Modifier.fillMaxSize().background(C.Canvas).padding(top = 40.dp, start = 24.dp, end = 24.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        T("MANAGER PIN", 12, C.muted, FontWeight.Bold)
        T("Enter your PIN", 20, C.ink, FontWeight.ExtraBold)
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp), modifier = Modifier.padding(vertical = 6.dp)) {
            // Each dot stands for one typed digit, so "12" fills the first two dots and leaves the
            // last two hollow.
            repeat(4) { i ->
                val fill = i < pinDigits.length
                Box(Modifier.size(48.dp).clip(CircleShape).background(if (fill) C.Primary else C.Canvas)
                    .border(2.dp, if (fill) C.Primary else C.BorderStrong, CircleShape))
            }
        }
        // Tapping the row and tapping the checkbox both flip the same state, so either one toggles
        // visibility.
        Row(Modifier.clip(RoundedCornerShape(12.dp)).clickable { pinVisible = !pinVisible }.padding(8.dp),
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Checkbox(pinVisible, { pinVisible = it })
            T("Show PIN", 14, C.ink, FontWeight.SemiBold)
        }
        // The digits appear as plain text only while visibility is on; an empty PIN shows a muted
        // placeholder instead.
        if (pinVisible) T(pinDigits.ifEmpty { "No PIN yet" }, 16, if (pinDigits.isEmpty()) C.muted else C.Primary, FontWeight.Bold)
        // Shown only while non-null, and the next key tap sets it back to null.
        message?.let {
            T(it, 13, C.Danger, FontWeight.Bold, align = TextAlign.Center,
                modifier = Modifier.widthIn(max = 460.dp))
        }
        Column(Modifier.widthIn(max = 460.dp).padding(vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // The bottom row holds cancel, zero and backspace, so the digit keys sit in the usual
            // phone layout.
            val rows = listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"), listOf("\u2715", "0", "\u232b"))
            rows.forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(14.dp), modifier = Modifier.fillMaxWidth()) {
                    row.forEach { k ->
                        Box(Modifier.weight(1f).height(64.dp).clip(RoundedCornerShape(14.dp)).background(C.Surface)
                            .border(1.dp, C.Border, RoundedCornerShape(14.dp))
                            .clickable {
                                // The two symbol keys map to their own characters and digit labels
                                // map to their first character, so "7" becomes '7'.
                                val c = when (k) { "\u2715" -> '\u2715'; "\u232b" -> '\u232b'; else -> k[0] }
                                // Any key clears the message; digits are capped at four.
                                message = null
                                // Backspace on an empty PIN leaves it empty, because dropLast on
                                // "" returns "". A fifth digit is ignored, so the PIN never goes
                                // past four characters.
                                when (c) {
                                    '\u232b' -> pinDigits = pinDigits.dropLast(1)
                                    '\u2715' -> onCancel()
                                    else -> if (pinDigits.length < 4) pinDigits += c
                                }
                            },
                            contentAlignment = Alignment.Center) {
                            T(k, 26, C.ink, FontWeight.Bold)
                        }
                    }
                }
            }
        }
        T("ESC to cancel", 11, C.Faint)
    }
}

@Composable
fun ClosedScreen(c: ClosedInfo, onGone: () -> Unit) {
    // The clickable covers the whole screen, so a tap anywhere dismisses it.
    Column(Modifier.fillMaxSize().background(ok).clickable(onClick = onGone).padding(28.dp),
        verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        Column(Modifier.widthIn(max = 620.dp), verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally) {
            T("\u2713", 48, onOk, FontWeight.ExtraBold)
            T("TABLE " + c.table + " CLOSED", 30, onOk, FontWeight.ExtraBold, align = TextAlign.Center)
            // The tip part is added only when the tip is above zero: with a tip of 0.0 the line
            // reads just total and method.
            T(lei(c.total) + " \u00b7 " + caps(c.method) + (if (c.tip > 0.0) " \u00b7 tip " + lei(c.tip) else ""),
                16, onOk, FontWeight.Bold, align = TextAlign.Center)
            // Date reads c.at as epoch milliseconds, and the time is formatted as 24-hour hours
            // and minutes in the device's default time zone. Locale.ROOT keeps the output
            // independent of the device language.
            T("Recorded " + SimpleDateFormat("HH:mm", Locale.ROOT).format(Date(c.at))
                    + ". No fiscal receipt was printed: the fiscal device is not connected yet.",
                13, onOk, align = TextAlign.Center)
            T("The table is free again. Tap to go on.", 13, onOk.copy(alpha = 0.85f), align = TextAlign.Center)
        }
    }
}
