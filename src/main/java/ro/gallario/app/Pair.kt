/*
 * Collects a server address, a pairing code and a device name, then passes them with the error and
 * busy holders to pairDevice in a coroutine. The three fields use rememberSaveable, so they
 * survive configuration changes, while the error and busy flag start over. The Pair button is the
 * only way into pairDevice and stays disabled while busy is set.
 */
package ro.gallario.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** First screen of an unpaired device: server address, pairing code and a name for this device. */
@Composable
fun PairScreen(vm: Vm) {
    // This scope is tied to the composition, so a pairing still running is cancelled when the
    // screen leaves.
    val scope = rememberCoroutineScope()
    // The address stays after an unpair, so re-pairing starts from it.
    val url = rememberSaveable { mutableStateOf(vm.prefs.serverUrl.ifEmpty { DEFAULT_SERVER }) }
    // The code always starts empty. The name starts from the saved device name and may stay blank,
    // since only the address and code enable the button.
    val code = rememberSaveable { mutableStateOf("") }
    val name = rememberSaveable { mutableStateOf(vm.prefs.deviceName) }
    // Plain remember, so a rotation clears a shown error and resets busy.
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }

    Column(
        Modifier.fillMaxSize().background(bg).verticalScroll(rememberScrollState()).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Column(
            Modifier.widthIn(max = 480.dp).fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Logo(Modifier.height(40.dp))
            T("Pair this device", 24, ink, FontWeight.ExtraBold)
            T("Type the server address and the pairing code from the manager.", 13, muted)
            PairField(url, serverAddressLabel, KeyboardType.Uri)
            PairField(code, pairingCodeLabel, KeyboardType.Ascii)
            PairField(name, deviceNameLabel, KeyboardType.Text)
            // Cleared before each try, so only the last failure shows.
            error.value?.let { T(it, 13, bad, FontWeight.Bold) }
            BigButton(
                if (busy.value) "Pairing…" else "Pair",
                Modifier.fillMaxWidth(),
                enabled = !busy.value && url.value.isNotBlank() && code.value.isNotBlank(),
            ) {
                // Setting busy before the launch disables the button at once, so a second tap
                // cannot start another pairing.
                busy.value = true; error.value = null
                // pairDevice gets the state holders themselves, not their values, so it can write
                // the error and busy flag back to this screen.
                scope.launch { pairDevice(vm, url, code, name, error, busy) }
            }
        }
    }
}

/**
 * A one-line outlined field in the mono font that edits the given state directly. The keyboard
 * type is URI for the address and ASCII for the code.
 */
@Composable
private fun PairField(value: MutableState<String>, label: @Composable () -> Unit, type: KeyboardType) =
    OutlinedTextField(
        value.value, { value.value = it }, Modifier.fillMaxWidth(),
        label = label, singleLine = true,
        textStyle = TextStyle(fontFamily = Mono, fontSize = 16.sp, color = ink),
        keyboardOptions = KeyboardOptions(keyboardType = type),
    )
