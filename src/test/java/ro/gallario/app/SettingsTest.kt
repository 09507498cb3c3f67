/*
 * Drives the settings panel through MainActivity against the stub server: appearance choices and
 * how they survive a restart, the alerts-while-closed switch with and without system permissions,
 * and the update check, download and install hand-off. Each test launches, signs in with a PIN,
 * and acts on Compose semantics nodes. It reads results back through Prefs, Theme, Robolectric
 * shadows of system services, or the stub's HTTP API. The helpers wait up to 10 s so asynchronous
 * screen changes settle before any assertion.
 */
package ro.gallario.app

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.os.PowerManager
import android.provider.Settings
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

/** Settings, alerts while closed and updates. */
class SettingsTest : AppTest() {
    /**
     * Waits until no node carries the text, unmerged children included; waitUntil throws after 10
     * s, which fails the test.
     */
    private fun gone(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text), useUnmergedTree = true).fetchSemanticsNodes().isEmpty()
    }

    /**
     * Signs in, waiting for SETTINGS to appear, then opens the panel and waits for its THIS DEVICE
     * section, so later lookups hit the open panel.
     */
    private fun settings(pin: String = "1111") {
        signIn(pin, "SETTINGS")
        see("SETTINGS").performClick()
        see("THIS DEVICE")
    }

    /**
     * Shadow of the notification manager, fetched again on each read; it switches notifications
     * off and lists posted ones.
     */
    private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Test fun looksChangeAndPersist() {
        launch()
        signIn("1111", "SETTINGS")
        // A swipe down from the top opens the settings; Back closes them.
        compose.onRoot().performTouchInput { swipeDown(top + 10f, top + 600f) }
        see("THIS DEVICE")
        see("DARK").performClick()
        // More than one "+" is on screen, and the last match is taken as the panel's size control;
        // after one click the size reads 110%.
        compose.onAllNodes(hasText("+"), useUnmergedTree = true).onLast().performClick()
        see("110%")
        see("ALL AT ONCE").performClick()
        see("ENGLISH").performClick()
        // Admin is for managers only.
        assertTrue(compose.onAllNodes(hasText("ADMIN"), useUnmergedTree = true).fetchSemanticsNodes().isEmpty())
        // The activity's own back dispatcher closes the panel, as a Back press would.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        gone("THIS DEVICE")
        // A new start reads them back (the theme set while the activity still runs).
        Theme.mode = "auto"
        scenario.close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        settings()
        see("110%")
        assertEquals("dark", Theme.mode)
        // ALL AT ONCE is stored as carousel false, and ENGLISH as the voice language "en-US".
        assertFalse(Prefs(app).carousel)
        assertEquals("en-US", Prefs(app).voiceLang)
    }

    @Test fun alertsOnWithoutPermissionAsksForIt() {
        // Notifications are disabled and overlay drawing is never granted here, so both warnings
        // must show.
        nm.setNotificationsEnabled(false)
        launch()
        settings()
        see("ON").performScrollTo().performClick()
        see("Notifications are not allowed")
        see("Showing over other apps is not allowed")
        scenario.onActivity {
            assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(it).lastRequestedPermission.requestedPermissions)
        }
        // The switch is still saved as on even though permissions are missing.
        assertTrue(Prefs(app).alertsWhenClosed)
    }

    @Test fun alertsOnShowStockChangesWhileClosed() {
        // Overlay drawing and the battery-optimisation exemption are granted before launch.
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        launch()
        settings()
        see("ON").performScrollTo().performClick()
        see("On: “out of stock”", substring = true)
        // Robolectric records the started service instead of running it, so the test builds
        // AlertsService from that same intent and calls create and startCommand itself.
        val start = shadowOf(app).nextStartedService
        assertEquals(AlertsService::class.java.name, start.component!!.className)
        val service = Robolectric.buildService(AlertsService::class.java, start).create().startCommand(0, 1)
        // The kitchen marks French Fries out while Gallario is on screen, then back while it is not.
        val token = http("POST", "/pair", JSONObject().put("code", "482913").put("name", "Kitchen")).getString("token")
        val s = http("POST", "/pos/signin", JSONObject().put("pin", "3333"), token).getString("session")
        http("POST", "/pos/out", JSONObject().put("productId", "p2").put("out", true), token, s)
        see("OUT OF STOCK")
        scenario.moveToState(Lifecycle.State.CREATED)
        http("POST", "/pos/out", JSONObject().put("productId", "p2").put("out", false), token, s)
        val titles = { nm.allNotifications.mapNotNull { it.extras.getString("android.title") }.filter { "STOCK" in it } }
        // The activity is stopped, so the main looper is run here.
        val end = System.currentTimeMillis() + 10_000
        // Polls the main looper every 50 ms, for up to 10 s, until a notification whose title
        // contains STOCK is posted.
        while (titles().isEmpty() && System.currentTimeMillis() < end) { ShadowLooper.idleMainLooper(); Thread.sleep(50) }
        // Only BACK IN STOCK is listed, so the change made while on screen posted no notification.
        assertEquals(listOf("BACK IN STOCK"), titles())
        // Showing over other apps is allowed: the banner is up too.
        val wm = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))
        // The banner is found among the window manager's views as a LinearLayout whose first child
        // is a TextView showing the title.
        assertTrue(wm.views.any { ((it as? LinearLayout)?.getChildAt(0) as? TextView)?.text == "BACK IN STOCK" })
        service.destroy()
    }

    @Test fun updateCheckDownloadAndInstall() {
        // The installed version code is edited in place: 14 matches the offered update, and 13
        // makes 0.14 newer.
        val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        info.longVersionCode = 14
        launch()
        settings("9999")
        see("CHECK FOR UPDATES").performScrollTo().performClick()
        see("This is the newest version.")
        info.longVersionCode = 13
        see("CHECK FOR UPDATES").performScrollTo().performClick()
        see("Version 0.14 is available.")
        // Not yet allowed to install: the download ends at the system screen that allows it.
        see("UPDATE TO 0.14").performScrollTo().performClick()
        see("INSTALL VERSION 0.14")
        // Without install permission, the download ends by opening the system screen for unknown
        // sources, and the file is already in the cache.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
        assertTrue(File(app.cacheDir, "updates/gallario-14.apk").length() > 0)
        // Once installs are allowed, INSTALL opens the APK with ACTION_VIEW through a content URI
        // whose authority is asserted here.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        see("INSTALL VERSION 0.14").performScrollTo().performClick()
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("ro.gallario.app.files", install.data!!.authority)
        assertEquals("gallario-14.apk", install.data!!.lastPathSegment)
        // The PIN 9999 also sees ADMIN, which leads to STOCK COUNTS.
        see("ADMIN").performScrollTo().performClick()
        see("STOCK COUNTS")
    }
}
