/*
 * Tests stock commands typed, spoken or chosen from the list, and asking the kitchen for a
 * product. Commands run through the activity's Vm, whose catalog and stockDone the tests read
 * directly. Live stock events are fed in through ConnectExtraEvent, and the speech recognizer is
 * driven through Robolectric's shadow. The kitchen's replies come from a second device paired over
 * HTTP.
 */
package ro.gallario.app

import android.Manifest
import android.content.ComponentName
import android.content.IntentFilter
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSpeechRecognizer

/** Stock commands, typed, spoken or chosen from the list, and asking the kitchen. */
class StockTest : AppTest() {
    /**
     * Fetches the activity's Vm afresh on each call, inside onActivity.
     */
    private fun vm(): Vm { var v: Vm? = null; scenario.onActivity { v = ViewModelProvider(it)[Vm::class.java] }; return v!! }

    /**
     * The first editable field on screen, taken as the command input.
     */
    private fun field() = compose.onAllNodes(hasSetTextAction())[0]

    private fun type(command: String) { field().performTextReplacement(command); see("SEND").performClick() }

    private fun gone(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text), useUnmergedTree = true).fetchSemanticsNodes().isEmpty()
    }

    // Ana, a waiter, opens a panel from Settings.
    private fun fromSettings(panel: String) {
        launch(); signIn("1111", "SETTINGS")
        see("SETTINGS").performClick()
        see(panel).performScrollTo().performClick()
        gone("THIS DEVICE")
    }

    // Waits until the waiter's own menu has Tomato Soup out (or back), running the main thread's posted work.
    private fun soupOut(out: Boolean) = compose.waitUntil(10_000) {
        // The first product named Tomato Soup is checked after posted work runs, since the catalog
        // changes from events.
        ShadowLooper.idleMainLooper(); vm().catalog.products.first { it.name == "Tomato Soup" }.out == out
    }

    @Test fun typedCommandsConfirmNoMatchAndClose() {
        fromSettings("STOCK COMMANDS")
        // "soup" matches more than one product, so the app asks which one was meant.
        type("no more soup")
        see("HEARD: “no more soup”")
        see("Which one did you mean?")
        see("NO MORE CHICKEN SOUP")
        see("NO MORE TOMATO SOUP").performClick()
        see("Tomato Soup is out of stock on every device.")
        soupOut(true)
        // The operation shown follows its live updates; another device's operation leaves it alone.
        val shown = vm().stockDone!!
        // Builds an "operation" event whose stock status is failed and runs it straight against
        // the Vm, outside the event stream.
        fun event(id: String) = runBlocking {
            ConnectExtraEvent(vm(), "operation", JSONObject().put("id", id).put("productName", "Tomato Soup")
                .put("action", "unavailable").put("stock", JSONObject().put("status", "failed").put("detail", "The till is offline."))).run()
        }
        event("other")
        // An event with a different id leaves the shown operation unchanged; only the matching id
        // sets the failure text.
        assertEquals(shown, vm().stockDone)
        event(shown.opId)
        see("Stock not updated: The till is offline.")
        // Named exactly: done at once.
        type("we have tomato soup")
        see("BACK IN STOCK")
        see("Tomato Soup is available again on every device.")
        soupOut(false)
        type("we have pizza")
        see("I could not find the product “pizza”. Nothing changed.")
        type("no more")
        see("Incomplete command: say the product too. Nothing changed.")
        // The close button is found by its click action's label, "Close".
        compose.onNode(SemanticsMatcher("close") { it.config.getOrNull(SemanticsActions.OnClick)?.label == "Close" }).performClick()
        gone("STOCK COMMANDS")
    }

    // A kitchen tablet: the list stands beside the command.
    @Test @Config(qualifiers = "w1280dp-h800dp-land") fun spokenCommandErrorsAndTheList() {
        // Grants the microphone and registers a fake recognition service so that speech is
        // offered.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val service = ComponentName("org.example.voice", "org.example.voice.Recognizer")
        shadowOf(app.packageManager).apply {
            addServiceIfNotPresent(service)
            addIntentFilterForService(service, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        }
        launch(); signIn("3333", "KITCHEN")
        see("STOCK").performClick()
        see("SPEAK").performClick()
        see("Speak now.")
        val rec = Shadow.extract<ShadowSpeechRecognizer>(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        // The recognizer receives the stored voice language as EXTRA_LANGUAGE.
        assertEquals(Prefs(app).voiceLang, rec.lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        fun heard(vararg s: String) = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(*s)) }
        rec.triggerOnPartialResults(heard("no more tomato"))
        see("“no more tomato”")
        // Two alternatives with one confidence score arrive, and the first becomes the heard text.
        rec.triggerOnResults(heard("no more tomato soup", "no more tomato soap").apply {
            putFloatArray(SpeechRecognizer.CONFIDENCE_SCORES, floatArrayOf(0.9f))
        })
        see("HEARD: “no more tomato soup”")
        see("Tomato Soup is out of stock on every device.")
        // An error, and a recognizer that never answers, send the user to the typed field.
        see("SPEAK").performClick()
        // A network error shows its message and moves focus to the typed field.
        rec.triggerOnError(SpeechRecognizer.ERROR_NETWORK)
        see("Speech recognition has no internet. Type the command instead.")
        field().assertIsFocused()
        see("SPEAK").performClick()
        // After 4 s with no callback, the app reports that recognition is not responding.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS)
        see("Voice recognition is not responding on this device. Type the command instead.")
        // From the list: the product is out, so choosing it offers "we have".
        see("NEW COMMAND").performClick()
        // Tomato Soup is out at this point, so choosing it offers "we have".
        see("Tomato Soup").performScrollTo().performClick()
        see("MARK BACK IN STOCK?")
        see("WE HAVE TOMATO SOUP").performClick()
        see("Tomato Soup is available again on every device.")
    }

    @Test fun askTheKitchenThenTheKitchenGotIt() {
        fromSettings("ASK THE KITCHEN")
        see("STARTERS")
        see("French Fries").performClick()
        // The order screen's "+ NEW" lies underneath; the quantity's "+" is the last.
        compose.onAllNodes(hasText("+"), useUnmergedTree = true).onLast().performClick()
        see("SEND REQUEST").performClick()
        see("French Fries × 2")
        see("WAITING")
        // Dan marks it on the kitchen's device.
        val token = http("POST", "/pair", JSONObject().put("code", "482913").put("name", "Kitchen")).getString("token")
        http("POST", "/pos/signin", JSONObject().put("pin", "3333"), token)
        val open = http("GET", "/requests/open", null, token).getJSONArray("requests").getJSONObject(0)
        // One "+" from the starting quantity gives 2.
        assertEquals(2, open.getInt("quantity"))
        // Marking the request done on the kitchen device shows GOT IT with the name of the kitchen
        // staff member on the requesting screen.
        http("POST", "/requests/${open.getString("id")}/done", JSONObject(), token)
        see("THE KITCHEN GOT IT")
        see("French Fries × 2 · Dan")
        see("GOT IT")
        see("by Dan", substring = true)
    }
}
