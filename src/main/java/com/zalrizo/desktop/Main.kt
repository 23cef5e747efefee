package com.zalrizo.desktop

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.application
import com.zalrizo.desktop.data.Crash
import com.zalrizo.desktop.data.PatchUpdate
import com.zalrizo.desktop.play.Player
import com.zalrizo.desktop.play.Previews
import com.zalrizo.desktop.ui.AppRoot
import com.zalrizo.desktop.ui.Label
import com.zalrizo.desktop.ui.Pal
import com.zalrizo.desktop.ui.StallWatch
import com.zalrizo.desktop.ui.Type
import com.zalrizo.desktop.ui.WinFullScreen
import com.zalrizo.desktop.ui.WindowControl
import com.zalrizo.desktop.ui.localWindow
import com.zalrizo.desktop.ui.setupImages
import java.awt.GraphicsEnvironment
import java.awt.Rectangle
import java.awt.Window
import java.lang.management.ManagementFactory
import kotlin.system.exitProcess

fun main(args: Array<String>) {
    // `--startup-probe` as the first argument runs the normal start path; any other arguments start a player test.
    val probe = args.firstOrNull() == "--startup-probe"
    // Set before any Compose window exists, since the layer type is read when windows are created.
    System.setProperty("compose.layers.type", "WINDOW")
    // Player-test arguments skip the single-instance check, crash handler and patch step entirely.
    if (args.isNotEmpty() && !probe) { playerTest(args); return }
    if (!OneApp.first()) return   // another copy already runs → quit quietly
    // Sync the wall clock before anything reads it.
    WinClock.sync()
    Crash.install()
    // The probe run never applies patches; a normal start exits when atStart returns false.
    if (!probe && !PatchUpdate.atStart()) exitProcess(0)
    val javaMs = ManagementFactory.getRuntimeMXBean().uptime
    Log.i("app", "start ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE}, ${BuildConfig.BUILD_TYPE}) ${System.getProperty("jpackage.app-path") ?: "from the build"} · Java ready in $javaMs ms")
    setupImages()
    StallWatch.start()
    application {
        val session = remember { Session(Context.app) }
        val made = remember { runCatching { Player() }.onFailure { Log.w("mpv", it.message.toString()) } }
        // Without the video player files the window says MpvLib's message instead of failing.
        val player = made.getOrNull() ?: return@application Window({ exitApplication() }, title = BuildConfig.APP_NAME) {
            Label(made.exceptionOrNull()?.message.orEmpty(), Type.md, Modifier.fillMaxSize().background(Pal.bg).padding(24.dp))
        }   // one player for the whole session
        LaunchedEffect(Unit) { mainEffect(session, player, probe) }

        val windowState = remember { savedWindow(session.prefs.window) }
        val icon = painterResource("img/app_icon.png")
        // Teardown on close: save where the window sits, exit, drop the stream, release the previews.
        val close: () -> Unit = remember(session, windowState, this, player) {
            {
                // The placement is read before exitApplication so the saved text reflects the
                // window as it was when closed.
                session.prefs.window = windowText(windowState)
                exitApplication()
                player.release()
                Previews.release()
            }
        }
        Window(
            onCloseRequest = close,
            state = windowState,
            title = BuildConfig.APP_NAME,
            icon = icon,
            onPreviewKeyEvent = MenuKeyFilter,
            onKeyEvent = AppKeyFilter
        ) {
            // Window startup work once the frame is composed; the probe run takes its own path.
            LaunchedEffect(Unit) { firstFrameProbe(this@Window, probe, this@application) }

            // Runs again whenever `OneApp.asked` changes.
            LaunchedEffect(OneApp.asked) { focusExistingWindow(windowState, this@Window) }

            // Before a patch restart: save the window and release the player and previews.
            PatchUpdate.beforeRestart = remember(session, windowState, player) {
                { session.prefs.window = windowText(windowState); player.release(); Previews.release() }
            }
            // Remembered so the fullscreen helper keeps its state across recompositions of this
            // window.
            val windowControl = remember { fullScreenControl(window) }
            CompositionLocalProvider(localWindow provides windowControl) {
                AppRoot(session, player)
            }
        }
    }
}

/** Switches the given window in and out of fullscreen. */
fun fullScreenControl(window: Window): WindowControl {
    val full = WinFullScreen(window)
    // Each call toggles the same WinFullScreen instance, so exit undoes the matching enter.
    return WindowControl { on -> if (on) full.enter() else full.exit() }
}

/** The saved window rectangle "x,y,width,height", or "max" for a maximize (the default on first run / a
 *  state we can't read). */
internal fun savedWindow(text: String?): WindowState {
    // A null or malformed value, or "max", leaves parts missing or of the wrong size, so the
    // maximized default below is used.
    val parts = text?.split(',')?.mapNotNull { it.toIntOrNull() }
    // Only restore a rectangle that meets one of the current screens.
    val screens = runCatching {
        // Screen lookup can throw, for example with no display; an empty list then means no
        // rectangle is restored.
        GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices.map { it.defaultConfiguration.bounds }
    }.getOrDefault(emptyList())
    // A saved rectangle narrower than 550 is not restored.
    return if (parts != null && parts.size == 4 && parts[2] >= 550 &&
        screens.any { it.intersects(Rectangle(parts[0], parts[1], parts[2], parts[3])) })
        // Saved numbers are taken as dp directly; windowText writes the dp values back, so the
        // round trip keeps the same units.
        WindowState(placement = WindowPlacement.Floating, position = WindowPosition(parts[0].dp, parts[1].dp), size = DpSize(parts[2].dp, parts[3].dp))
    else
        // Otherwise open maximized, with 1440×900 as the floating size.
        WindowState(placement = WindowPlacement.Maximized, position = WindowPosition.PlatformDefault, size = DpSize(1440.dp, 900.dp))
}

/** The "x,y,width,height" form `savedWindow` reads; any non-floating window saves as plain "max". */
internal fun windowText(s: WindowState): String =
    if (s.placement != WindowPlacement.Floating) "max"
    else listOf(s.position.x.value, s.position.y.value, s.size.width.value, s.size.height.value)
        .joinToString(",") { it.toInt().toString() }
