/*
 * Draws settings for the signed-in waiter: a header with name, role and a close button, then a
 * looks section and a device section. The two sections sit side by side when wide and are stacked
 * otherwise. The looks section changes theme and scale through the Vm. It writes the carousel and
 * voice choices straight to prefs, mirroring each in local state so its chips redraw. Every device
 * action calls onClose before its Vm call, so the panel it opens is not left under settings.
 */
package ro.gallario.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.unit.dp

/** Full-screen settings over the current screen; Back or the X closes it. */
@Composable
fun SettingsScreen(vm: Vm, wide: Boolean, onClose: () -> Unit) {
    // With no signed-in waiter nothing is drawn, so the rest can use waiter without null checks.
    val waiter = vm.waiter ?: return
    Column(
        Modifier.fillMaxSize().background(accent).blockTouches()
            .verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                T("SETTINGS", 24, onAccent, FontWeight.ExtraBold)
                T(waiter.name + " · " + caps(waiter.role), 13, onAccent)
            }
            CloseButton(color = onAccent, onClick = onClose)
        }
        // On a wide screen the looks and the device sit side by side.
        if (wide) Row(horizontalArrangement = Arrangement.spacedBy(40.dp)) {
            // Equal weights split the width in half, and each half repeats the 18 dp spacing that
            // the stacked layout gets from the outer column.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(18.dp)) { SettingsLooks(vm) }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(18.dp)) { SettingsDevice(vm, onClose) }
        } else {
            SettingsLooks(vm)
            SettingsDevice(vm, onClose)
        }
    }
}

/** A choice chip on the settings colour; the chosen one is filled. */
@Composable
internal fun Pick(label: String, selected: Boolean, onClick: () -> Unit) = Box(
    Modifier.height(44.dp).clip(BtnShape)
        .background(if (selected) onAccent else Color.Transparent)
        .border(1.5.dp, onAccent, BtnShape)
        .clickable(role = Role.Button, onClick = onClick)
        .padding(horizontal = 16.dp),
    contentAlignment = Alignment.Center,
) {
    // When selected, the text takes the accent colour so it stays readable on the filled onAccent
    // chip.
    T(caps(label), 13, if (selected) accent else onAccent, FontWeight.Bold, maxLines = 1)
}

@Composable
private fun SettingsTitle(text: String) = T(text, 12, onAccent, FontWeight.Bold)

// Theme, scale, options carousel and voice language.
@Composable
private fun SettingsLooks(vm: Vm) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SettingsTitle("THEME")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The highlight reads Theme.mode rather than local state, so it shows whatever mode is
            // in force when this draws.
            Pick("Auto", Theme.mode == "auto") { vm.theme("auto") }
            Pick("Light", Theme.mode == "light") { vm.theme("light") }
            Pick("Dark", Theme.mode == "dark") { vm.theme("dark") }
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SettingsTitle("SIZE")
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // Minus turns off once uiScale is at or below 0.7, and plus turns off at or above 1.4.
            // Each tap asks vm.resize for a 0.1 step.
            SignButton("−", color = onAccent, textColor = accent, borderColor = onAccent,
                enabled = vm.uiScale > 0.7f) { vm.resize(-0.1f) }
            // Rounding hides float drift, so a scale of 0.90000004 shows as 90%.
            T("${Math.round(vm.uiScale * 100)}%", 16, onAccent, FontWeight.Bold)
            SignButton("+", color = onAccent, textColor = accent, borderColor = onAccent,
                enabled = vm.uiScale < 1.4f) { vm.resize(0.1f) }
        }
    }
    // Prefs are not observable: local state and the saved pref are written together.
    var carousel by remember { mutableStateOf(vm.prefs.carousel) }
    // Each chip sets the local flag for the redraw and the pref for storage. The two chips test
    // opposite values, so exactly one is filled.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SettingsTitle("OPTIONS")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Pick("Carousel", carousel) { carousel = true; vm.prefs.carousel = true }
            Pick("All at once", !carousel) { carousel = false; vm.prefs.carousel = false }
        }
    }
    // A saved language other than ro-RO or en-US leaves both chips unfilled until one is tapped.
    var voice by remember { mutableStateOf(vm.prefs.voiceLang) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SettingsTitle("VOICE COMMANDS")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Pick("Română", voice == "ro-RO") { voice = "ro-RO"; vm.prefs.voiceLang = voice }
            Pick("English", voice == "en-US") { voice = "en-US"; vm.prefs.voiceLang = voice }
        }
    }
    AlertsSetting(vm)
}

// This device: name, version, update, the other panels, lock and unpair.
@Composable
private fun SettingsDevice(vm: Vm, onClose: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        SettingsTitle("THIS DEVICE")
        // An empty device name shows as a dash.
        T(vm.prefs.deviceName.ifEmpty { "—" }, 16, onAccent, FontWeight.Bold)
        T("Version ${BuildConfigLite.VERSION} · ${vm.prefs.serverUrl}", 12, onAccent)
    }
    UpdateButton()
    Column(Modifier.widthIn(max = 480.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Each panel opens over the screen, so settings close first.
        SettingsAction("Stock commands") { onClose(); vm.openStock() }
        // Shown for every station but the kitchen, including when station is null.
        if (vm.station != "kitchen") SettingsAction("Ask the kitchen") { onClose(); vm.openAsk() }
        // Only a manager on a device with no station sees Admin, and a null waiter fails the ==
        // true test. Admin opens by setting a flag on the Vm rather than through a method.
        if (vm.waiter?.manager == true && vm.station == null) SettingsAction("Admin") { onClose(); vm.adminOpen = true }
        SettingsAction("Lock") { onClose(); vm.lock() }
        SettingsAction("Unpair this device") { onClose(); vm.unpair() }
    }
}

/**
 * A full-width outlined row with its label capitalised and aligned to the start, used for each
 * device action.
 */
@Composable
private fun SettingsAction(label: String, onClick: () -> Unit) = Box(
    Modifier.fillMaxWidth().height(52.dp).clip(BtnShape)
        .border(1.5.dp, onAccent, BtnShape)
        .clickable(role = Role.Button, onClick = onClick)
        .padding(horizontal = 18.dp),
    contentAlignment = Alignment.CenterStart,
) {
    T(caps(label), 13, onAccent, FontWeight.Bold, maxLines = 1)
}
