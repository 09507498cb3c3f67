package ro.gallario.app

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestCoroutineScheduler
import kotlinx.coroutines.test.TestDispatcher
import kotlin.coroutines.CoroutineContext
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import ro.gallario.stub.PosStub

/** Base of the app's tests: the stand-in server on a free port and MainActivity on Robolectric. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * A call still in flight when a test ends may write Compose state after Robolectric has
     * emptied the main looper, which drops Compose's apply and leaves the next tests never idle:
     * let such calls end and run what they posted first.
     */
    @get:Rule(order = 0) val settle = object : ExternalResource() {
        override fun after() {
            val end = System.currentTimeMillis() + 5_000
            while (Api.client.dispatcher.runningCallsCount() > 0 && System.currentTimeMillis() < end) Thread.sleep(20)
            ShadowLooper.idleMainLooper()
        }
    }
    /**
     * The app's effects run on this test dispatcher as on a device: inline on the main thread (a
     * yield waits on the test scheduler), and back through the main looper when a call ends on an
     * IO thread. Compose's own test dispatcher resumes them on the IO thread, which then lays out
     * while the main thread does too. TestDispatcher's constructor is internal, hence the Suppress.
     */
    @Suppress("INVISIBLE_REFERENCE")
    private val effects = object : TestDispatcher() {
        override val scheduler = TestCoroutineScheduler()
        private val queue = StandardTestDispatcher(scheduler)
        private val main = Handler(Looper.getMainLooper())
        override fun isDispatchNeeded(context: CoroutineContext) = Looper.myLooper() != Looper.getMainLooper()
        override fun dispatch(context: CoroutineContext, block: Runnable) {
            if (isDispatchNeeded(context)) main.post(block) else queue.dispatch(context, block)
        }
    }
    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1) val compose = createEmptyComposeRule(effects)
    lateinit var stub: PosStub
    lateinit var scenario: ActivityScenario<MainActivity>
    val app: Application get() = ApplicationProvider.getApplicationContext()

    @Before fun startStub() {
        stub = PosStub().start()
        // The factory keeps the first test's Application; each test gets its own.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }

    @After fun stopStub() {
        if (::scenario.isInitialized) scenario.close()
        stub.stop()
    }

    /** Starts MainActivity; paired, the device holds a token from the stand-in's /pair. */
    fun launch(paired: Boolean = true) {
        if (paired) {
            val prefs = Prefs(app)
            prefs.serverUrl = stub.url
            prefs.token = http("POST", "/pair", JSONObject().put("code", "482913").put("name", "Test")).getString("token")
        }
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /** Types the PIN on the pad and waits for the screen after it. */
    fun signIn(pin: String, then: String) {
        pin.forEach { compose.onNodeWithText("$it", useUnmergedTree = true).performClick() }
        see(then)
    }

    /** Waits until the text shows (the app answers on its own threads), then returns it. */
    fun see(text: String, substring: Boolean = false): SemanticsNodeInteraction {
        compose.waitUntil(10_000) {
            compose.onAllNodes(hasText(text, substring), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
        }
        return compose.onAllNodes(hasText(text, substring), useUnmergedTree = true)[0]
    }

    /** Waits for what no screen shows, such as the stand-in's state, running the main thread's posted work meanwhile. */
    fun until(done: () -> Boolean) = compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(); done() }

    /** The hidden WebViews that Printer holds until their pages finish, oldest first. */
    fun printing() = (Printer::class.java.getDeclaredField("web").apply { isAccessible = true }.get(null) as Set<*>).map { it as WebView }

    /** A call to the stand-in as another device would make it. */
    fun http(method: String, path: String, body: JSONObject? = null, token: String? = null, session: String? = null): JSONObject {
        val req = Request.Builder().url(stub.url + path).apply {
            token?.let { header("Authorization", "Bearer $it") }
            session?.let { header("X-Pos-Session", it) }
            method(method, body?.toString()?.toRequestBody("application/json".toMediaType()))
        }.build()
        return Api.client.newCall(req).execute().use { JSONObject(it.body!!.string()) }
    }
}
