package ro.gallario.app

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Settings pane for alerts while the app is closed. */
@Composable
internal fun AlertsSetting(vm: Vm) {
    val ctx = LocalContext.current
    var on by remember { mutableStateOf(vm.prefs.alertsWhenClosed) }

    // Bumped on every permission-screen return so the readiness checks re-evaluate.
    var recheck by remember { mutableIntStateOf(0) }
    // The result code is ignored because the check functions read the current state directly, so
    // only the return matters.
    val settingsBack = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { recheck++ }
    val notifAsk = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) {
        recheck++
        // Re-sync after the permission answer, whatever it was.
        Alerts.sync(ctx)
    }

    fun setOn(value: Boolean) {
        on = value
        // Local state and the saved pref are written together so they stay equal; the pref is only
        // read once, when this pane is first composed.
        vm.prefs.alertsWhenClosed = value
        // Ask for notification permission when alerts are switched on without it.
        if (value && !Alerts.canNotify(ctx) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            notifAsk.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        // Runs right away on every toggle, including OFF, without waiting for the permission
        // dialog; the notifAsk callback syncs a second time.
        Alerts.sync(ctx)
    }

    Column(
        modifier = Modifier.padding(top = 6.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        T(
            "ALERTS WHEN GALLARIO IS CLOSED",
            sp = 12,
            color = onAccent,
            weight = FontWeight.Bold,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Pick("OFF", !on) { setOn(false) }
            Pick("ON", on) { setOn(true) }
        }
        if (!on) {
            T(
                "Off: stock messages show only while Gallario is on screen.",
                sp = 12,
                color = onAccent.copy(alpha = 0.8f),
            )
        } else {
            // Each missing permission becomes a row with a button that leads to granting it.
            // Reading recheck makes the checks below run again after a permission screen returns.
            @Suppress("UNUSED_EXPRESSION") recheck
            // Targets this app's own entry, so each settings screen opens on Gallario.
            val pkg = Uri.parse("package:" + ctx.packageName)
            val action = "ALLOW"
            // Rows appear in this order, and listOfNotNull drops the checks that pass.
            val issues = listOfNotNull<Triple<String, String, () -> Unit>>(
                if (!Alerts.canNotify(ctx)) Triple(
                    "Notifications are not allowed",
                    action,
                    {
                        // POST_NOTIFICATIONS can only be requested at runtime from API 33, so
                        // below that the button does nothing.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                            notifAsk.launch(Manifest.permission.POST_NOTIFICATIONS)
                    },
                ) else null,
                if (!Alerts.canDraw(ctx)) Triple(
                    "Showing over other apps is not allowed",
                    action,
                    {
                        // A launch with no activity that can handle this intent throws, so
                        // runCatching turns the tap into a no-op instead of a crash.
                        runCatching {
                            settingsBack.launch(
                                Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, pkg),
                            )
                        }
                    },
                ) else null,
                if (!Alerts.ignoresBattery(ctx)) Triple(
                    "Android may stop Gallario to save battery",
                    "FIX",
                    {
                        // Same guard: a settings screen this device lacks makes the tap do nothing
                        // rather than crash.
                        runCatching {
                            settingsBack.launch(
                                Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, pkg),
                            )
                        }
                    },
                ) else null,
            )
            // The default line only when nothing is missing.
            if (issues.isEmpty()) {
                T(
                    "On: “out of stock” and “back in stock” show over any app on this device.",
                    sp = 12,
                    color = onAccent.copy(alpha = 0.8f),
                )
            }
            issues.forEach { (label, cta, fire) ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // With fill = false a long label wraps instead of taking the whole row, which
                    // keeps the button visible.
                    T(label, sp = 12, color = onAccent, modifier = Modifier.weight(1f, fill = false))
                    Box(
                        modifier = Modifier
                            .clip(BtnShape)
                            .border(1.5.dp, onAccent, BtnShape)
                            .clickable(role = Role.Button, onClick = fire)
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        T(cta, sp = 12, color = onAccent, weight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}
