/*
 * Keeps a foreground service listening to the server's event stream while stock alerts are on and
 * the device is paired, and turns each stock event that arrives while the app is not visible into
 * a notification and an overlay banner. Alerts.sync decides whether the service runs;
 * onStartCommand posts the ongoing notification, checks the same settings again and opens the
 * stream once. Events arrive on OkHttp's thread and are handed to the main looper through one
 * Handler, which also carries the delayed reconnects, so stream, banner and stopped are read and
 * written on the main thread.
 */
package ro.gallario.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import androidx.compose.ui.graphics.toArgb
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import okhttp3.Request
import okhttp3.Response
import okhttp3.sse.EventSource
import okhttp3.sse.EventSourceListener
import okhttp3.sse.EventSources
import org.json.JSONObject

/** Stock changes while Gallario is not on screen: a notification, and a banner over other apps. */
object Alerts {
    internal const val RUNNING = "alerts"   // channel of the service's own notification
    internal const val STOCK = "stock"      // channel of the stock changes

    /** Starts the listener when alerts are on and the device is paired, stops it otherwise. */
    fun sync(ctx: Context) {
        val app = ctx.applicationContext
        val prefs = Prefs(app)
        val service = Intent(app, AlertsService::class.java)
        // runCatching keeps a refused start from throwing out of sync; the listener then stays off
        // until the next call.
        if (prefs.alertsWhenClosed && prefs.paired) runCatching { ContextCompat.startForegroundService(app, service) }
        else app.stopService(service)
    }

    fun canNotify(ctx: Context) = NotificationManagerCompat.from(ctx).areNotificationsEnabled()

    /**
     * Below API 23 the overlay permission is granted at install, so this returns true there
     * without asking Settings.
     */
    fun canDraw(ctx: Context) = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(ctx)

    fun ignoresBattery(ctx: Context) = Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
        (ctx.getSystemService(Context.POWER_SERVICE) as PowerManager).isIgnoringBatteryOptimizations(ctx.packageName)
}

/**
 * Listens on the server's /events with the device token. A "stock" event that arrives while the
 * app is not visible becomes a notification and, when allowed, a banner over other apps; while the
 * app is visible the in-app message shows it instead.
 */
class AlertsService : Service() {
    private val main = Handler(Looper.getMainLooper())
    private var stream: EventSource? = null
    private var banner: View? = null
    /**
     * Set only in onDestroy; a reconnect or retry already queued checks it and gives up.
     */
    private var stopped = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // On API 26+ the channels must exist before the foreground notification is posted;
        // creating an existing channel again is harmless.
        channels()
        val running = NotificationCompat.Builder(this, Alerts.RUNNING)
            .setSmallIcon(R.drawable.ic_bell)
            .setContentTitle("Stock alerts are on")
            .setContentText("“Out of stock” and “back in stock” show while Gallario is closed.")
            .setContentIntent(openApp())
            .setOngoing(true)
            .build()
        // The type matches the manifest's foregroundServiceType="dataSync".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(1, running, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        else startForeground(1, running)
        // A restart by the system checks the settings again.
        val prefs = Prefs(this)
        // startForeground has already run, so a service started with startForegroundService still
        // meets that call even when it only stops; START_NOT_STICKY keeps the system from
        // recreating it.
        if (!prefs.alertsWhenClosed || !prefs.paired) { stopSelf(); return START_NOT_STICKY }
        // Every sync call reaches here again, so an open stream is kept instead of being opened
        // twice.
        if (stream == null) connect()
        return START_STICKY
    }

    override fun onDestroy() {
        stopped = true
        // Drops the pending reconnect and any queued show, so no banner appears after destruction.
        main.removeCallbacksAndMessages(null)
        stream?.cancel()
        hideBanner()
        super.onDestroy()
    }

    private fun channels() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = getSystemService(NotificationManager::class.java) ?: return
        nm.createNotificationChannel(NotificationChannel(Alerts.RUNNING, "Alerts service", NotificationManager.IMPORTANCE_MIN))
        nm.createNotificationChannel(NotificationChannel(Alerts.STOCK, "Stock changes", NotificationManager.IMPORTANCE_HIGH))
    }

    /**
     * Null when the package has no launch intent, leaving the notifications without a tap action;
     * request code 0 makes every notification share one PendingIntent.
     */
    private fun openApp(): PendingIntent? = packageManager.getLaunchIntentForPackage(packageName)?.let {
        PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    private fun connect() {
        // Cancels the previous stream so at most one is open; any callback it still delivers is
        // ignored by retry because it is no longer stream.
        stream?.cancel()
        if (stopped) return
        val prefs = Prefs(this)
        val request = Request.Builder()
            .url("${prefs.serverUrl}/events")
            .header("Authorization", "Bearer ${prefs.token}")
            .build()
        stream = EventSources.createFactory(Api.stream).newEventSource(request, object : EventSourceListener() {
            override fun onEvent(eventSource: EventSource, id: String?, type: String?, data: String) {
                // Runs on OkHttp's thread; other event types, and stock events while the app is
                // visible, are dropped, not queued.
                if (type != "stock" || AppState.visible) return
                // Read like ConnectEvent: the product name and whether it ran out.
                val json = runCatching { JSONObject(data) }.getOrElse { JSONObject() }
                main.post { show(json.optString("name"), json.optBoolean("out")) }
            }
            override fun onClosed(eventSource: EventSource) { retry(eventSource) }
            override fun onFailure(eventSource: EventSource, t: Throwable?, response: Response?) { retry(eventSource) }
        })
    }

    // Like Vm: only the current stream reconnects, 4 s later.
    private fun retry(from: EventSource) {
        main.post {
            // Both onClosed and onFailure can arrive for one stream; comparing on the main thread
            // ignores callbacks from a stream already replaced or cancelled.
            if (stopped || from !== stream) return@post
            // Keeps a single pending reconnect: a close at uptime 10000 ms schedules connect at
            // 14000 ms.
            main.removeCallbacksAndMessages(RECONNECT)
            main.postAtTime({ connect() }, RECONNECT, android.os.SystemClock.uptimeMillis() + 4000)
        }
    }

    private fun show(name: String, out: Boolean) {
        val title = if (out) "OUT OF STOCK" else "BACK IN STOCK"
        val text = if (out) "No more $name." else "$name is back."
        // runCatching keeps a failed post from skipping the banner below.
        if (Alerts.canNotify(this)) runCatching {
            // A new id each time makes alerts stack instead of replacing each other; masking to 31
            // bits keeps it non-negative, e.g. nanoTime 0x180000005 gives id 5.
            NotificationManagerCompat.from(this).notify(
                (System.nanoTime() and 0x7fffffff).toInt(),
                NotificationCompat.Builder(this, Alerts.STOCK)
                    .setSmallIcon(R.drawable.ic_bell)
                    .setColor(ContextCompat.getColor(this, R.color.accent))
                    .setContentTitle(title)
                    .setContentText(text)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                    .setContentIntent(openApp())
                    .setAutoCancel(true)
                    .build(),
            )
        }
        // Independent of the notification: either, both or neither may appear.
        if (Alerts.canDraw(this)) showBanner(title, text, out)
    }

    // Banner at the top of the screen, out of stock on the accent colour, back in stock on the ok
    // colour, like the in-app message; a tap dismisses it. A newer change replaces it.
    private fun showBanner(title: String, text: String, out: Boolean) {
        // Removing the old window first keeps at most one banner on screen.
        hideBanner()
        val fill = if (out) accent else ok
        val color = inkOn(fill).toArgb()
        // 24 dp in pixels, e.g. 72 px at density 3.0.
        val pad = (24 * resources.displayMetrics.density).toInt()
        val view = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(fill.toArgb())
            setPadding(pad, pad, pad, pad)
            listOf(title to 22f, text to 16f, "Tap to dismiss" to 12f).forEach { (s, size) ->
                addView(TextView(context).apply {
                    this.text = s; textSize = size; setTextColor(color)
                    // Title (22) and text (16) are bold, the 12 sp hint stays normal.
                    typeface = Typeface.create(Typeface.MONOSPACE, if (size > 12f) Typeface.BOLD else Typeface.NORMAL)
                })
            }
            setOnClickListener { hideBanner() }
        }
        // FLAG_NOT_FOCUSABLE leaves key input with the app underneath while the banner itself
        // still takes taps.
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            else @Suppress("DEPRECATION") WindowManager.LayoutParams.TYPE_PHONE,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT,
        ).apply { gravity = Gravity.TOP }
        // banner is set only after addView succeeds, so a refused overlay leaves nothing for
        // hideBanner to remove.
        runCatching { (getSystemService(WINDOW_SERVICE) as WindowManager).addView(view, params); banner = view }
    }

    private fun hideBanner() {
        // A failing removeView is ignored and banner is cleared either way.
        banner?.let { runCatching { (getSystemService(WINDOW_SERVICE) as WindowManager).removeView(it) } }
        banner = null
    }

    /**
     * Token of the reconnect callbacks, so retry can remove them without dropping queued show
     * posts.
     */
    private companion object { val RECONNECT = Any() }
}
