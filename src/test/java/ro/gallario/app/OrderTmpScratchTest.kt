package ro.gallario.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import android.graphics.Bitmap
import androidx.core.view.drawToBitmap
import java.io.File
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OrderTmpScratchTest : AppTest() {
    fun shot(name: String) = scenario.onActivity { a ->
        File("/tmp/order/$name.png").outputStream().use { a.window.decorView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test fun narrow() {
        launch(); signIn("1111", "SETTINGS")
        shot("n0")
        compose.onNodeWithContentDescription("New table").performClick()
        see("NEW TABLE")
        compose.onNode(hasSetTextAction()).performTextInput("5")
        see("NUTS").performClick()
        shot("n1")
        see("OPEN TABLE").performClick()
        see("TABLE 5")
        see("CATEGORIES")
        shot("n2")
        see("COFFEE").performClick()
        see("Cappuccino").performClick()
        see("1 new", substring = true)
        see("Espresso").performClick()
        see("Oat milk").performClick()
        shot("n3")
        see("ADD ·", substring = true).performClick()
        see("2 new", substring = true)
        shot("n4")
        see("ORDER ›").performClick()
        see("ADDING NOW · NOT SENT YET")
        shot("n5")
        see("+ NOTE").performClick()
        see("NOTE ·", substring = true)
        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput("extra hot")
        shot("n6")
        see("SAVE NOTE").performClick()
        see("NOTE: extra hot")
        see("SEND ORDER").performClick()
        see("ORDER SENT")
        see("ROUND 1", substring = true)
        see("CASH IN")
        shot("n7")
    }

    @Test @Config(qualifiers = "w1280dp-h800dp-land") fun wide() {
        launch(); signIn("1111", "SETTINGS")
        compose.onNodeWithContentDescription("Table 12").performClick()
        see("IS RADU'S", substring = true)
        shot("w0")
        see("CANCEL").performClick()
        compose.onNodeWithContentDescription("New table").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("7")
        see("GLUTEN").performClick()
        see("OPEN TABLE").performClick()
        see("ORDER · TABLE 7")
        see("MAINS").performClick()
        see("ALLERGY-FREE").performClick()
        see("Faded", substring = true)
        see("Beef Burger").performClick()
        see("CONTAINS GLUTEN")
        see("ADD ANYWAY").performClick()
        see("Medium").performClick()
        see("Cheddar").performClick()
        shot("w1")
        see("ADD ·", substring = true).performClick()
        see("GOES WELL WITH")
        shot("w2")
        see("SEND ORDER").performClick()
        see("ROUND 1", substring = true)
        shot("w3")
    }
}
