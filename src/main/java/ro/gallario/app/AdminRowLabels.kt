/*
 * Holds a composable lambda placing two strings in one Row, each passed to T with size 11.
 */
package ro.gallario.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

internal val adminRowLabels: @Composable ((String, String, Color, FontWeight) -> Unit) = { main, sub, color, weight ->
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        // Weight 1f hands main all the width that the unweighted sub leaves, which pushes sub to
        // the row's end.
        T(main, 11, color, weight, Modifier.weight(1f))
        T(sub, 11, color, weight)
    }
}
