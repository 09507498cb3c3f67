/*
 * Renders one row of a count sheet for a lazy list: the item name with a status line, a decimal
 * quantity field, and a clear button when the sheet is editable. A CountSheetItem is built once
 * with the shared draft map, predicates and callbacks, and invoke is then called for each lazy
 * index. Typed text lives in drafts, keyed by itemId, and is passed on through the focus handler,
 * which also receives save. The leaving and saving flags are shared state that this row both reads
 * and writes.
 */
package ro.gallario.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * invalid and changed are predicates that decide the row's colours and status text. save takes
 * pairs of itemId and text, plus a completion callback.
 */
internal class CountSheetItem(
    val items: List<CountLine>,
    val drafts: SnapshotStateMap<Long, String>,
    val invalid: (CountLine) -> Boolean,
    val changed: (CountLine) -> Boolean,
    val editable: Boolean,
    val focus: FocusManager,
    val save: (List<Pair<Long, String>>, () -> Unit) -> Unit,
    val leaving: MutableState<Boolean>,
    val saving: MutableState<Boolean>
) {

    /**
     * The scope argument is not used. index must be a valid position in items, or the list lookup
     * throws.
     */
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val line = items[index]
        // d is null when the item has no draft, which differs from an empty-string draft left
        // after the user deletes the text.
        val d = drafts[line.itemId]
        val bad = invalid(line)
        val unsaved = changed(line)
        // The background follows a fixed priority: invalid, then unsaved, then counted, then plain
        // panel. For example, a row that is both invalid and changed shows badSoft.
        Row(
            Modifier.fillMaxWidth().clip(CardShape)
                .background(
                    if (bad) Theme.palette.badSoft else if (unsaved) Theme.palette.warnSoft else if (line.qty != null) Theme.palette.okSoft else panel
                )
                .border(1.dp, if (bad) ro.gallario.app.bad else ro.gallario.app.line, CardShape)
                .padding(start = 16.dp, end = 10.dp, top = 10.dp, bottom = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                T(line.name, sp = 16, weight = FontWeight.Bold, maxLines = 2)
                // The status text uses the same priority as the background, so the colour and the
                // label always agree.
                if (bad) T("NOT A NUMBER", sp = 11, weight = FontWeight.Bold, color = ro.gallario.app.bad)
                else if (unsaved) T(
                    if (saving.value) "SAVING…" else "NOT SAVED YET",
                    sp = 11,
                    weight = FontWeight.Bold,
                    color = warn
                )
                else if (line.qty != null) T(
                    "COUNTED ✓" + (if (line.countedAt > 0) " " + time(line.countedAt) else "") + (if (line.countedBy.isNotEmpty()) " · " + line.countedBy else ""),
                    sp = 11,
                    weight = FontWeight.Bold,
                    color = ok,
                    maxLines = 1
                )
                else T("NOT COUNTED", sp = 11, weight = FontWeight.Bold, color = muted)
            }
            // Any draft wins over the stored quantity, even an empty one. For example, with qty 5
            // and draft "", the field is empty and the decoration box shows 5 as a muted hint.
            // With no draft, qty is formatted by qtyText, and a null qty gives "".
            val shown = d ?: (line.qty?.let(::qtyText) ?: "")
            // The state is keyed on itemId, so the focus highlight does not carry over when this
            // slot is reused for another item.
            val qtyFocused = remember(line.itemId) { mutableStateOf(false) }
            // Each keystroke replaces the draft and clears leaving.
            BasicTextField(
                value = shown,
                onValueChange = DraftEditHandler(drafts, line, leaving),
                readOnly = !editable,
                singleLine = true,
                textStyle = TextStyle(color = ink, fontSize = 20.sp, fontWeight = FontWeight.Bold, fontFamily = Mono, textAlign = TextAlign.End),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal, imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = ClearFocusAction(focus)),
                cursorBrush = SolidColor(accent),
                modifier = Modifier.width(190.dp).height(60.dp)
                    // Only the transition from focused to unfocused commits, so Done, which
                    // clears focus, saves too.
                    .onFocusChanged(FocusChangeHandler(editable, drafts, line, changed, invalid, save, qtyFocused))
                    .clip(BtnShape)
                    .background(if (editable) panel else Color.Transparent)
                    .border(1.dp, if (bad) ro.gallario.app.bad else if (qtyFocused.value) accent else ro.gallario.app.line, BtnShape)
                    .padding(horizontal = 12.dp),
                decorationBox = { inner ->
                    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
                        // This placeholder appears only while the field's text is empty. It shows
                        // a dash for an uncounted item and the formatted stored quantity
                        // otherwise.
                        if (shown.isEmpty()) T(
                            if (line.qty == null) "—" else qtyText(line.qty),
                            sp = 20,
                            weight = FontWeight.Bold,
                            color = muted
                        )
                        // The inner text field is drawn after the placeholder, so the cursor and
                        // typed text sit on top of it.
                        inner()
                    }
                }
            )
            if (editable) {
                // The button is disabled while a save is running. An uncounted row enables it only
                // when a non-empty draft exists, while a counted row always enables it. For
                // example, qty null with draft "3" is enabled, and qty null with no draft is
                // disabled.
                val dirty = !saving.value && if (line.qty == null) !d.isNullOrEmpty() else true
                // Clearing drops the draft. A row that had a qty is saved as 0 rather than left
                // uncounted: a "0" draft is sent, and the save clears it.
                SignButton(
                    "✕", size = 60.dp,
                    textColor = ink, onClick = {
                        leaving.value = true; drafts.remove(line.itemId); if (line.qty != null) {
                        // With qty 7, the draft is removed and then set to "0", and save receives
                        // a single pair with a no-op completion. An uncounted row only loses its
                        // draft, and nothing is saved.
                        drafts[line.itemId] = "0"; save(listOf(line.itemId to "0")) {}
                    }
                    }, enabled = dirty
                )
            }
        }
    }
}
