/*
 * Hosts the whole Compose UI. It marks AppState.visible on start and stop, and calls Alerts.sync
 * on start. It then builds a Material color scheme from Theme.palette, tints the system bars, and
 * rescales density from screen width and vm.uiScale. A `when` picks one base screen from the
 * pairing, login and station state, and overlays are stacked above it in the order they are
 * declared, because later children of the box draw on top. Every screen receives the same vm;
 * settingsOpen is the only local state and survives activity recreation.
 */
package ro.gallario.app

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import androidx.lifecycle.viewmodel.compose.viewModel

class MainActivity : ComponentActivity() {
    // marchează aplicația ca vizibilă și sincronizează alertele
    override fun onStart() { super.onStart(); AppState.visible = true; Alerts.sync(this) }
    /**
     * Visibility is cleared before super.onStop, the reverse of onStart, where it is set after
     * super.onStart.
     */
    override fun onStop() { AppState.visible = false; super.onStop() }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // viewModel() is scoped to this activity, so the same instance survives rotation and
            // is passed to every screen below.
            val vm: Vm = viewModel()   // stare unică, partajată înăuntru
            // schema de culori vine din paleta aplicației, după tema sistemului
            Theme.systemDark = isSystemInDarkTheme()
            val dark = Theme.palette.dark
            // Both builders get the same named colors; dark only decides which builder supplies
            // the defaults for roles not listed.
            val scheme = if (dark) darkColorScheme(
                primary = accent, onPrimary = onAccent,
                background = bg, onBackground = ink,
                surface = panel, onSurface = ink,
                onSurfaceVariant = muted, error = bad, outline = line,
            ) else lightColorScheme(
                primary = accent, onPrimary = onAccent,
                background = bg, onBackground = ink,
                surface = panel, onSurface = ink,
                onSurfaceVariant = muted, error = bad, outline = line,
            )
            // barele sistemului iau culoarea fundalului; iconițele se adaptează temei
            val statusArgb = bg.toArgb()
            // SideEffect runs after each successful composition, so the window colors follow theme
            // changes without being written from a composition that might be discarded.
            SideEffect {
                window.statusBarColor = statusArgb
                window.navigationBarColor = statusArgb
                // The window background uses the same color, so areas not yet drawn match the
                // bars.
                window.setBackgroundDrawable(ColorDrawable(statusArgb))
                val ctrl = WindowCompat.getInsetsController(window, window.decorView)
                // A light theme asks for dark bar icons; a dark theme asks for light ones.
                ctrl.isAppearanceLightStatusBars = !dark
                ctrl.isAppearanceLightNavigationBars = !dark
            }
            MaterialTheme(colorScheme = scheme) {
                // Densitatea se scalează după lățimea ecranului: baza 1280dp pentru tabletă
                // orizontală, 390dp în rest, cu factorul limitat între margini fixe.
                val config = LocalConfiguration.current
                // The test uses current width, not smallest width, so a phone in landscape wider
                // than 600dp also counts as a tablet.
                val isTablet = config.screenWidthDp >= 600
                val isLandscape = config.screenWidthDp > config.screenHeightDp
                val baseDp = if (isTablet && isLandscape) 1280f else 390f
                val layoutWidthDp = config.screenWidthDp.toFloat()
                // Examples: 800dp wide in landscape gives 800/1280 = 0.625, inside 0.62..1.25;
                // 800dp wide in portrait gives 800/390 ≈ 2.05, clamped to 1.2; 412dp in portrait
                // gives ≈ 1.056.
                val factor = (layoutWidthDp / baseDp).coerceIn(if (isTablet && isLandscape) 0.62f else 0.8f, if (isTablet && isLandscape) 1.25f else 1.2f)
                val ambient = LocalDensity.current
                // Final density is system density × factor × vm.uiScale, and uiScale is not
                // clamped here; the system font scale is kept within 0.85..1.15.
                CompositionLocalProvider(LocalDensity provides Density(
                    ambient.density * factor * vm.uiScale,
                    fontScale = ambient.fontScale.coerceIn(0.85f, 1.15f),
                )) {
                Surface(Modifier.fillMaxSize(), color = bg) {
                    // setările deschise, păstrate și la recrearea activității
                    var settingsOpen by rememberSaveable { mutableStateOf(false) }
                    // pointerInput comes after the bar and keyboard padding, so the 110dp zone
                    // starts below the status bar.
                    BoxWithConstraints(Modifier.fillMaxSize().systemBarsPadding().imePadding()
                        // glisare în jos pornită din primii 110dp de sus deschide setările
                        .pointerInput(Unit) {
                            awaitEachGesture {
                                // The Initial pass sees events before children, and
                                // requireUnconsumed = false lets the swipe start over buttons;
                                // nothing is consumed here, so children still get the touch.
                                val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                                if (down.position.y > 110.dp.toPx()) return@awaitEachGesture
                                // Follows the same pointer until it lifts, disappears, or has
                                // moved more than 90dp down from where it touched; sideways
                                // movement is ignored.
                                while (true) {
                                    val ev = awaitPointerEvent(pass = PointerEventPass.Initial)
                                    val c = ev.changes.firstOrNull { it.id == down.id } ?: return@awaitEachGesture
                                    if (!c.pressed) return@awaitEachGesture
                                    // Only net downward travel counts, so an upward drag never
                                    // opens settings.
                                    if (c.position.y - down.position.y > 90.dp.toPx()) {
                                        settingsOpen = true; return@awaitEachGesture
                                    }
                                }
                            }
                        }
                    ) {
                    // layout lat de la 840dp lățime disponibilă a ferestrei
                    val tabletWidth = maxWidth >= 840.dp
                    // Order matters: pairing is checked before login, and a set station wins over
                    // the order screen.
                    when {
                        !vm.paired -> PairScreen(vm)
                        vm.waiter == null -> PinScreen(vm)
                        // stație deblocată -> mod bucătărie, ecran propriu
                        vm.station != null -> KitchenScreen(vm) { settingsOpen = true }
                        else -> OrderScreen(vm, tabletWidth) { settingsOpen = true }
                    }
                    // setările apar doar cu un ospătar autentificat
                    if (settingsOpen && vm.waiter != null) {
                        // Only composed while settings are open, so Back closes settings instead
                        // of leaving the activity.
                        BackHandler { settingsOpen = false }
                        SettingsScreen(vm, tabletWidth) { settingsOpen = false }
                    }
                    // Pay, closed-table, join and admin overlays exist only in order mode: logged
                    // in with no station.
                    if (vm.waiter != null && vm.station == null) {
                        // ecranul de plată pentru masa în curs de încasare
                        vm.paying?.let { id ->
                            vm.tables.firstOrNull { it.id == id }?.let { PayScreen(vm, it, tabletWidth) }
                        }
                        // confirmarea unei mese închise
                        vm.closedTable?.let { table ->
                            ClosedScreen(table) { vm.closedTable = null }
                        }
                        // cererea de alăturare la o masă
                        vm.askFor?.let { JoinScreen(vm, it, tabletWidth) }
                        // panoul de administrare, doar pentru manageri
                        if (vm.adminOpen && vm.waiter?.manager == true) AdminScreen(vm)
                    }
                    // Stock and ask panels are shown in both order and kitchen mode once a waiter
                    // is logged in.
                    if (vm.waiter != null) {
                        if (vm.stockOpen) StockScreen(vm, tabletWidth)
                        if (vm.askOpen) AskScreen(vm, tabletWidth)
                    }
                    // mesajele ospătarului
                    if (vm.waiter != null && vm.station == null) WaiterMessages(vm)
                    // pe ecran lat, notificarea stă lângă panoul mesei selectate, nu sub el
                    ToastHost(vm.toast,
                        Modifier.align(Alignment.BottomCenter).padding(
                            start = 16.dp, end = if (tabletWidth && vm.selected != null && vm.station == null) 428.dp else 16.dp,
                            bottom = if (!tabletWidth && vm.selected != null) 96.dp else 24.dp,
                        )) { vm.toast = null }
                }
                }
            }
            }
        }
    }
}
