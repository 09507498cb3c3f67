/*
 * Holds three composable lambdas that each pass one fixed label string to T at size 12 with muted.
 */
package ro.gallario.app

import androidx.compose.runtime.Composable

internal val serverAddressLabel: @Composable (() -> Unit) = {
    T("Server address", 12, muted)
}

internal val pairingCodeLabel: @Composable (() -> Unit) = {
    T("Pairing code", 12, muted)
}

internal val deviceNameLabel: @Composable (() -> Unit) = {
    T("Device name", 12, muted)
}
