/*
 * Builds the stock-command screen, where a command can be spoken into a Speech recognizer, typed
 * into a field, or picked as a product from a list grouped by category. Spoken and typed input
 * both go to vm.command. The screen then draws whatever the Vm holds: stockBusy, stockNote,
 * stockAsk for the confirm card, stockDone for the result card, heardText and kitchenProducts.
 * Local state only tracks the recognizer (listening, partial) and the typed text. The recognizer
 * is created once and destroyed when the screen leaves the composition. A wide layout puts the
 * commands and the list side by side, each with its own scroll; a narrow one stacks them in a
 * single scrolling column.
 */
package ro.gallario.app

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat

/** Stock commands: spoken or typed ("no more X" / "we have X"), the confirm step, or a product chosen from the list. */
@Composable
fun StockScreen(vm: Vm, wide: Boolean) {
    // The context is captured once by the remembered Speech, and the mic lambda also uses it for
    // its permission check.
    val ctx = LocalContext.current
    // Back goes through vm.closeStock, which is the same call as the close button drawn at the
    // end.
    BackHandler { vm.closeStock() }
    // listening mirrors the recognizer's own callback and decides the mic colour, label and
    // prompt. partial holds interim text; it is cleared when listening starts and when a final
    // result arrives.
    var listening by remember { mutableStateOf(false) }
    var partial by remember { mutableStateOf("") }
    var typed by remember { mutableStateOf("") }
    // Attached to the text field below, so typeInstead can move focus there after a voice failure.
    val typeField = remember { FocusRequester() }
    // Voice errors and a stuck recognizer send the user to the typed field.
    val typeInstead: (String) -> Unit = { msg ->
        vm.stockNote = msg
        runCatching { typeField.requestFocus() }
    }
    // remember has no keys, so one Speech is built for the life of this composition and its
    // callbacks write straight into the remembered states above.
    val speech = remember {
        // In a result, the first alternative in heard is sent as the command, and the remaining
        // alternatives and the confidence go with it, flagged spoken = true.
        Speech(
            ctx,
            onListening = { listening = it; if (it) partial = "" },
            onPartial = { partial = it },
            onResult = { heard, confidence ->
                partial = ""
                vm.command(heard.first(), heard.drop(1), confidence, spoken = true)
            },
            onError = typeInstead,
            onStuck = { typeInstead("Voice recognition is not responding on this device. Type the command instead.") },
        )
    }
    // Keyed on speech, which never changes, so destroy runs only when the screen leaves the
    // composition.
    DisposableEffect(speech) { onDispose { speech.destroy() } }
    // Only a grant starts listening, in vm.prefs.voiceLang. A refusal shows a note and moves focus
    // to the typed field instead.
    val askMic = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) speech.start(vm.prefs.voiceLang)
        else typeInstead("Gallario is not allowed to use the microphone. Type the command instead.")
    }
    // The same button starts listening and, while listening, stops and sends what was heard.
    val mic: () -> Unit = {
        if (listening) speech.finish()
        else if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
            speech.start(vm.prefs.voiceLang)
        else askMic.launch(Manifest.permission.RECORD_AUDIO)
    }
    // Blank text and sends made while a stock operation is busy are ignored. A send that goes
    // through passes the text with spoken = false and empties the field. The Send button and the
    // keyboard's Send action both come here.
    val send: () -> Unit = {
        if (typed.isNotBlank() && !vm.stockBusy) { vm.command(typed, spoken = false); typed = "" }
    }

    // Kept as a composable lambda so both layouts below reuse the same command column.
    val command = @Composable {
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                // A 96dp circle that turns badSolid while listening. Tapping it runs mic, which
                // stops, starts or asks for permission.
                Box(
                    Modifier.size(96.dp).clip(CircleShape).background(if (listening) badSolid else accent)
                        .clickable(role = Role.Button, onClickLabel = "Microphone", onClick = mic),
                    contentAlignment = Alignment.Center,
                ) {
                    T(if (listening) "STOP" else "SPEAK", 16, if (listening) onBad else onAccent, FontWeight.ExtraBold)
                }
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // The prompt depends on state. While listening with partial "no more fr" it
                    // shows that text in quotes. While listening with nothing heard yet it shows
                    // "Speak now.". When idle it shows the two command forms.
                    T(if (listening) "LISTENING\u2026" else "SAY IT", 11, muted, FontWeight.Bold)
                    T(
                        when {
                            listening && partial.isNotEmpty() -> "\u201c$partial\u201d"
                            listening -> "Speak now."
                            else -> "\u201cNo more \u2026\u201d or \u201cWe have \u2026\u201d"
                        },
                        16, ink, FontWeight.Bold,
                    )
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Input is cut to 120 characters on every change, so pasted text longer than that
                // is truncated.
                BasicTextField(
                    typed, { typed = it.take(120) },
                    Modifier.weight(1f).focusRequester(typeField).card(BtnShape).padding(14.dp, 12.dp),
                    textStyle = TextStyle(color = ink, fontSize = 16.sp, fontFamily = Mono),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                    keyboardActions = KeyboardActions(onSend = { send() }),
                    singleLine = true,
                    cursorBrush = SolidColor(accent),
                    decorationBox = { inner ->
                        Box {
                            // The placeholder appears only for an empty string; a field that holds
                            // only spaces hides it, yet Send stays disabled.
                            if (typed.isEmpty()) T("Type: no more fries / we have fries", 16, muted, maxLines = 1)
                            inner()
                        }
                    },
                )
                // enabled repeats send's guard, so the button and the keyboard action accept the
                // same inputs.
                BigButton("Send", Modifier.width(110.dp), enabled = typed.isNotBlank() && !vm.stockBusy, height = 52.dp, onClick = send)
            }
            if (vm.heardText.isNotEmpty()) T("HEARD: \u201c${vm.heardText}\u201d", 13, muted, FontWeight.Bold)
            if (vm.stockBusy) T("Working\u2026", 13, muted)
            vm.stockNote?.let { T(it, 14, bad, FontWeight.Bold) }
            // The confirm card appears while stockAsk is set. a.out picks the wording and colour,
            // and each candidate becomes a button that calls vm.confirmStock. Cancel is never
            // disabled, even while busy.
            vm.stockAsk?.let { a ->
                Column(Modifier.fillMaxWidth().card().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    T(if (a.out) "MARK OUT OF STOCK?" else "MARK BACK IN STOCK?", 18, if (a.out) bad else ok, FontWeight.ExtraBold)
                    T("\u201c${a.transcript}\u201d", 13, muted)
                    // With no else branch, a certain match that has candidates shows no question,
                    // only the buttons.
                    when {
                        a.candidates.isEmpty() -> T("No matching product. Choose it from the list.", 14)
                        !a.certain -> T("Which one did you mean?", 14)
                    }
                    a.candidates.forEach { p ->
                        BigButton(
                            (if (a.out) "No more " else "We have ") + p.name, Modifier.fillMaxWidth(),
                            enabled = !vm.stockBusy, color = if (a.out) badSolid else ok, height = 52.dp,
                        ) { vm.confirmStock(p) }
                    }
                    StationButton("Cancel", Modifier.fillMaxWidth()) { vm.clearStock() }
                }
            }
            // The result card is tinted badSoft when d.failed is set and okSoft otherwise.
            vm.stockDone?.let { d ->
                Column(
                    Modifier.fillMaxWidth().card().background(if (d.failed != null) Theme.palette.badSoft else Theme.palette.okSoft).padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    T(if (d.out) "OUT OF STOCK" else "BACK IN STOCK", 12, muted, FontWeight.Bold)
                    T(d.product, 22, ink, FontWeight.ExtraBold)
                    // The detail follows the operation live; a failure says what went wrong.
                    val failed = d.failed
                    // When a failure is set, it replaces the detail entirely. The detail shows
                    // only when there is no failure and it is non-empty.
                    if (failed != null) T("Stock not updated: $failed", 14, bad, FontWeight.Bold)
                    else if (d.detail.isNotEmpty()) T(d.detail, 14)
                    if (d.note.isNotEmpty()) T(d.note, 13, muted)
                    // Clears the stock state through the same call as Cancel on the confirm card.
                    StationButton("New command", Modifier.fillMaxWidth()) { vm.clearStock() }
                }
            }
        }
    }
    // Takes a modifier so each layout can supply its own weight, scroll and padding.
    val products = @Composable { modifier: Modifier ->
        Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
            T("OR CHOOSE FROM THE LIST", 11, muted, FontWeight.Bold)
            // An empty product list always reads as loading; there is no separate empty state.
            if (vm.kitchenProducts.isEmpty()) T("Loading the products\u2026", 14, muted)
            // groupBy keeps categories in order of first appearance and products in list order.
            // Products with an empty category are listed without a header.
            vm.kitchenProducts.groupBy { it.category }.forEach { (cat, list) ->
                if (cat.isNotEmpty()) T(cat.caps(), 12, accentText, FontWeight.Bold, Modifier.padding(top = 8.dp))
                list.forEach { p ->
                    Row(
                        Modifier.fillMaxWidth().clip(BtnShape).background(panel)
                            .clickable(enabled = !vm.stockBusy, role = Role.Button) { vm.choose(p) }
                            .padding(14.dp, 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        T(p.name, 15, ink, FontWeight.Bold, Modifier.weight(1f))
                        if (p.out) Tag("Out") else Tag("In stock", ok)
                    }
                }
            }
        }
    }

    // The full-screen box paints bg under both layouts and hosts the close button.
    Box(Modifier.fillMaxSize().background(bg).blockTouches()) {
        if (wide) {
            // Each column keeps its own scroll state. The end padding of 56dp plus the row's 24dp
            // leaves 80dp on the right, more than the close button's 16dp offset plus 44dp size.
            Row(Modifier.fillMaxSize().padding(24.dp), horizontalArrangement = Arrangement.spacedBy(24.dp)) {
                Column(Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    T("STOCK COMMANDS", 24, accentText, FontWeight.ExtraBold)
                    command()
                }
                products(Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState()).padding(end = 56.dp))
            }
        } else {
            // In the narrow layout one scroll state covers the title, the command column and the
            // product list, in that order.
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                T("STOCK COMMANDS", 24, accentText, FontWeight.ExtraBold)
                command()
                products(Modifier.fillMaxWidth())
            }
        }
        // Drawn last in the Box, so it sits above both layouts.
        CloseButton(Modifier.align(Alignment.TopEnd).padding(16.dp), size = 44.dp) { vm.closeStock() }
    }
}
