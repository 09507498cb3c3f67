package ro.gallario.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// Tema: implicit "auto" (urmează setarea telefonului); poate fi fixată
// la light/dark. Compose urmărește Theme.palette și
// recompune automat la schimbare (mode sau luminozitatea sistemului).
object Theme {
    /**
     * Any value other than "dark" or "light" falls through to following systemDark.
     */
    var mode by mutableStateOf("auto") // "auto" | "light" | "dark"
    /**
     * Only read in auto mode; being state, changing it recomposes palette readers.
     */
    var systemDark by mutableStateOf(false)
    val palette: Palette
        get() = when {
            mode == "dark" -> GallarioDark
            mode == "light" -> GallarioLight
            else -> if (systemDark) GallarioDark else GallarioLight
        }
}
