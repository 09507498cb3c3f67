package ro.gallario.app

import androidx.compose.runtime.MutableState

// Asocierea dispozitivului; busy se resetează la final indiferent de rezultat.
internal suspend fun pairDevice(
    vm: Vm,
    url: MutableState<String>,
    code: MutableState<String>,
    name: MutableState<String>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        vm.pair(url.value, code.value, name.value)
    } catch (e: ApiException) {
        error.value = e.message
    } finally {
        // Runs on success, failure and cancellation, so busy never stays true.
        busy.value = false
    }
}
