package ro.gallario.app

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.ui.focus.FocusManager

// The keyboard's action key moves focus away from the field.
internal class ClearFocusAction(
    private val focus: FocusManager,
) : (KeyboardActionScope) -> Unit {
    override fun invoke(keyboardActions: KeyboardActionScope) {
        // Clearing focus lets any focus-loss handling on the field run.
        focus.clearFocus()
    }
}
