/*
 * Launches MainActivity unpaired with native graphics, so drawToBitmap draws real pixels. It saves
 * the pairing screen as target/start.png and prints the stub server's URL.
 */
package ro.gallario.app

import android.graphics.Bitmap
import androidx.core.view.drawToBitmap
import java.io.File
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/** The start command (README): MainActivity on Robolectric against the stand-in, and a screenshot. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppTest() {
    @Test fun start() {
        launch(paired = false)
        see("Pair this device")
        scenario.onActivity { a ->
            File("target/start.png").outputStream().use {
                a.window.decorView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
            }
        }
        println("Stand-in server at ${stub.url}; screenshot: target/start.png")
    }
}
