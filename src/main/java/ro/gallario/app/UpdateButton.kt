/*
 * Shows the installed version, an optional note and one button, all driven by remembered state:
 * the latest release, the note text, a busy flag, the download percentage and the downloaded file.
 * The launch-time effect and the button's fallback branch both call checkForUpdates, which fills
 * latest and note. newer is recomputed on every recomposition by comparing latest's code with the
 * installed code. The label and the tap action are chosen from progress, file and newer in a fixed
 * order. busy disables the button while a check or download coroutine runs.
 */
package ro.gallario.app

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.io.File
import kotlinx.coroutines.launch

/**
 * The "Update" button: silently checks for a newer release on launch (a note
 * appears only when one exists); tapping the button runs a fresh check,
 * downloads when an update is pending, and comes back as an install action
 * once the download is on the device.
 */
@Composable
fun UpdateButton(modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val installedName = remember { Updater.installedName(ctx) }
    val latest = remember { mutableStateOf<Updater.Latest?>(null) }
    val note = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    // Null except during a download; a non-null value takes precedence over every other label.
    val progress = remember { mutableStateOf<Int?>(null) }
    // Once set, this is never cleared here, so every later tap goes to one of the two install
    // branches.
    val ready = remember { mutableStateOf<File?>(null) }

    // silent check once, when the button first enters the composition
    LaunchedEffect(Unit) { checkForUpdates(ctx, busy, note, latest, silent = true) }

    // Null both before any successful check and when the latest code is not above the installed
    // one; for example, 12 against 12 gives null and the label "Check for updates".
    val newer = latest.value?.takeIf { it.code > Updater.installedCode(ctx) }

    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        T("Gallario $installedName", 13, onAccent)
        note.value?.let {
            T(it, 13, onAccent)
        }

        val file = ready.value
        // Precedence is progress, then file, then newer, then check; for example, progress 40
        // gives "Downloading… 40%".
        val label = progress.value?.let { "Downloading… $it%" } ?: when {
            // With a file but no newer release known, trim turns "Install version " into "Install
            // version".
            file != null -> "Install version ${newer?.name ?: ""}".trim()
            newer != null -> "Update to ${newer.name}"
            else -> "Check for updates"
        }
        val highlight = newer != null
        Box(
            modifier = Modifier
                .height(52.dp)
                .alpha(if (busy.value) 0.6f else 1f)
                .clip(BtnShape)
                .background(if (highlight) onAccent else Color.Transparent)
                .border(1.5.dp, onAccent, BtnShape)
                .clickable(enabled = !busy.value, role = Role.Button) {
                    // The permission case must come before the plain install case, since both
                    // match when file is non-null.
                    when {
                        file != null && !Updater.canInstall(ctx) -> {
                            note.value = "Allow this app to install updates, then come back and tap Install."
                            Updater.askToAllow(ctx)
                        }
                        file != null -> Updater.install(ctx, file)
                        // Disabling the clickable through busy keeps a second tap from starting
                        // another download while this one runs.
                        newer != null -> scope.launch {
                            busy.value = true
                            progress.value = 0
                            try {
                                // Each callback writes to progress, which recomposes the label
                                // with the new percentage.
                                val f = Updater.download(ctx, newer) { progress.value = it }
                                ready.value = f
                                if (Updater.canInstall(ctx)) {
                                    note.value = "Downloaded. Confirm the installation when Android asks."
                                    Updater.install(ctx, f)
                                } else {
                                    note.value = "Downloaded. Allow this app to install updates, then come back and tap Install."
                                    Updater.askToAllow(ctx)
                                }
                            } catch (e: Exception) {
                                // ready is left unchanged on failure, so the next tap attempts the
                                // download again.
                                note.value = e.message ?: "The download failed."
                            } finally {
                                // Runs on success and failure alike, so the label falls back to
                                // the file, newer or check wording and the button becomes tappable
                                // again.
                                progress.value = null
                                busy.value = false
                            }
                        }
                        else -> scope.launch { checkForUpdates(ctx, busy, note, latest, silent = false) }
                    }
                }
                .padding(horizontal = 18.dp),
            contentAlignment = Alignment.Center,
        ) {
            T(
                caps(label),
                13,
                if (highlight) accent else onAccent,
                FontWeight.Bold,
                maxLines = 1,
            )
        }
    }
}

/**
 * A fresh check against the latest release. Silent checks (on launch) show
 * nothing unless a newer release actually exists; manual checks also report
 * "this is the newest version" and a failed check.
 */
private suspend fun checkForUpdates(
    ctx: Context,
    busy: MutableState<Boolean>,
    note: MutableState<String?>,
    latest: MutableState<Updater.Latest?>,
    silent: Boolean,
) {
    // Set for silent checks too, so the button is dimmed and disabled during the launch-time
    // check.
    busy.value = true
    if (!silent) note.value = "Checking…"
    try {
        val newest = Updater.latest(ctx)
        // Stored even when not newer, so newer in UpdateButton re-evaluates against it.
        latest.value = newest
        note.value = when {
            newest.code > Updater.installedCode(ctx) -> "Version ${newest.name} is available."
            // A silent check that finds nothing newer clears any previous note.
            silent -> null
            else -> "This is the newest version."
        }
    } catch (e: Exception) {
        // A silent failure leaves the note as it was.
        if (!silent) note.value = "Could not check for updates. Check the internet connection."
    } finally {
        busy.value = false
    }
}
