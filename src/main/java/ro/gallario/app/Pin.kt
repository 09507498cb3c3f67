package ro.gallario.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.filter

/** Sign-in with a 4-digit PIN; the role of the PIN decides the next screen (MainActivity). */
@Composable
fun PinScreen(vm: Vm) {
    val pin = remember { mutableStateOf("") }
    val show = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    // One sign-in at a time: keys tapped while it runs don't cancel it, and the digits are
    // cleared after it so the message shows over empty dots.
    LaunchedEffect(Unit) {
        snapshotFlow { pin.value }.filter { it.length == 4 }.collect {
            message.value = vm.signIn(it)
            pin.value = ""
        }
    }
    Box(Modifier.fillMaxSize()) {
        pinUi(pin, pin.value, show, message, "SIGN IN") { pin.value = "" }
        Logo(Modifier.align(Alignment.TopStart).padding(16.dp).height(24.dp))
    }
}
