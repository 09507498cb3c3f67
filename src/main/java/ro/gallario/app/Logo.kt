package ro.gallario.app

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource

/** The Gallario logo, sized by the caller. */
@Composable
internal fun Logo(modifier: Modifier = Modifier) =
    Image(painterResource(R.drawable.logo_gallario), "Gallario", modifier)
