/*
 * Keeps app settings in a private SharedPreferences file. Each property reads its key with a
 * fallback default and writes it with apply(), which updates memory at once and saves to disk in
 * the background. Pairing state comes from serverUrl and token together.
 */
package ro.gallario.app

import android.content.Context
import android.content.SharedPreferences

/** The app's locally saved settings (SharedPreferences): server address, pairing token,
 *  device name, carousel, theme and more. */
class Prefs(ctx: Context) {
    private val sp: SharedPreferences = ctx.applicationContext.getSharedPreferences("gallario", Context.MODE_PRIVATE)

    var serverUrl: String
        get() = sp.getString("serverUrl", "") ?: ""
        set(v) = sp.edit().putString("serverUrl", v.trim().trimEnd('/')).apply()

    var token: String
        get() = sp.getString("token", "") ?: ""
        set(v) = sp.edit().putString("token", v).apply()

    var deviceName: String
        get() = sp.getString("deviceName", "") ?: ""
        set(v) = sp.edit().putString("deviceName", v).apply()

    var carousel: Boolean
        get() = sp.getBoolean("carousel", true)
        set(v) = sp.edit().putBoolean("carousel", v).apply()

    var themeMode: String
        get() = sp.getString("themeMode", "auto") ?: "auto"
        set(v) = sp.edit().putString("themeMode", v).apply()

    var voiceLang: String
        get() = sp.getString("voiceLang", "ro-RO") ?: "ro-RO"
        set(v) = sp.edit().putString("voiceLang", v).apply()

    var alertsWhenClosed: Boolean
        get() = sp.getBoolean("alertsWhenClosed", false)
        set(v) = sp.edit().putBoolean("alertsWhenClosed", v).apply()

    /** Display scale, 1.0 by default. */
    var uiScale: Float
        get() = sp.getFloat("uiScale", 1.0f)
        set(v) = sp.edit().putFloat("uiScale", v).apply()

    /**
     * True only when both the server address and the token are non-empty.
     */
    val paired get() = serverUrl.isNotEmpty() && token.isNotEmpty()
    /**
     * Removes only the token, so paired turns false while serverUrl and every other setting stay
     * saved.
     */
    fun unpair() = sp.edit().remove("token").apply()
}
