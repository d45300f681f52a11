/*
 * Starts the desktop client, either as a one-shot render-verify run or as the normal Compose
 * window application. main first runs the shutdown guard and app-dir setup, then picks a mode from
 * the command line, a system property or an environment variable. In normal mode it derives the
 * desk origin, builds one native bridge and an outage probe, then enters the Compose application.
 * Inside, remembered state ties the steps together: engine init writes kcefState, a keyed effect
 * starts the probe on Ready, and the updater runs alongside. MainContent receives all of this
 * shared state.
 */
package io.pelvenor.desk.desktop

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.window.DefaultWindowExceptionHandlerFactory
import androidx.compose.ui.window.LocalWindowExceptionHandlerFactory
import androidx.compose.ui.window.WindowExceptionHandler
import androidx.compose.ui.window.WindowExceptionHandlerFactory
import androidx.compose.ui.window.application
import io.pelvenor.host.desktop.OutageProbe
import io.pelvenor.host.desktop.cloudBackendConfig
import io.pelvenor.host.desktop.compose.KcefInitState
import io.pelvenor.host.desktop.compose.RenderVerifyBridgeHandlers
import io.pelvenor.host.desktop.compose.runRenderVerify
import io.pelvenor.host.desktop.ensureAppDir
import io.pelvenor.host.desktop.installShutdownExceptionGuard
import io.pelvenor.host.desktop.isBenignSkiaShutdown
import io.pelvenor.host.desktop.updater.Updater
import java.awt.Desktop
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.slf4j.LoggerFactory

/**
 * Read once when the file loads; a missing os.name becomes empty and so counts as not Windows.
 */
private val isWindows =
    (System.getProperty("os.name") ?: "").contains("windows", ignoreCase = true)

private val log = LoggerFactory.getLogger("io.pelvenor.desk.desktop.Main")

fun isWindows(): Boolean = isWindows

/**
 * Does nothing when the platform has no Desktop support; a failure to browse is logged as a
 * warning and not rethrown.
 */
fun openInBrowser(url: String) {
    if (Desktop.isDesktopSupported()) {
        try {
            Desktop.getDesktop().browse(URI(url))
        } catch (e: Exception) {
            log.warn("Failed to open browser for $url: ${e.message}")
        }
    }
}

fun main(args: Array<String>) {
    // These two calls run before any mode check, so both verify and normal runs get them.
    installShutdownExceptionGuard()
    ensureAppDir()

    val backendOrigin = "https://api.service.example"

    // The system property must be exactly "true"; the environment value is lowercased, so "TRUE"
    // or "1" also count. An unset variable gives null, which is not in the set.
    val verifyMode = args.contains("--verify") ||
        System.getProperty("pelvenor.verify") == "true" ||
        System.getenv("PELVENOR_VERIFY")?.lowercase() in setOf("1", "true")

    if (verifyMode) {
        // The lambda builds a fresh bridge for whatever origin the verify run allows, and hands
        // its three handler factories to runRenderVerify.
        runRenderVerify(
            { allowedOrigin ->
                val verifyBridge = PelvenorNativeBridge(
                    cloudBackendConfig(backendOrigin),
                    allowedOrigin,
                )
                RenderVerifyBridgeHandlers(
                    verifyBridge::createMessageRouter,
                    verifyBridge::createLoadHandler,
                    verifyBridge::createRequestHandler,
                )
            },
            ::jcefInit,
            ::kcefInit,
            ::awaitEngineInit,
            ::openVerifyBrowser,
        )
        // Returning here means verify mode never reaches the window application below.
        return
    }

    val deskUrl = "https://desk.service.example"
    // Origin is scheme plus host[:port]; any path is dropped.
    val deskOrigin = deskUrl.indexOf("://").let { idx ->
        if (idx < 0) {
            deskUrl
        } else {
            val rest = deskUrl.substring(idx + 3)
            val slash = rest.indexOf('/')
            val hostPort = if (slash > 0) rest.substring(0, slash) else rest
            deskUrl.substring(0, idx + 3) + hostPort
        }
    }

    val bridge = PelvenorNativeBridge(
        currentConfig        = cloudBackendConfig(backendOrigin),
        allowedOrigin        = deskOrigin,
    )
    // Started inside the LaunchedEffect below once KCEF reports Ready.
    val outageProbe = OutageProbe(
        backendOrigin = backendOrigin,
        scope         = CoroutineScope(Dispatchers.IO),
    )

    application {
        val scope = rememberCoroutineScope()

        // Starts as Initializing; only the engine-init callbacks below write it, and MainContent
        // reads the same holder.
        val kcefState = remember { mutableStateOf<KcefInitState>(KcefInitState.Initializing) }

        val updaterConfig = remember { buildDeskUpdaterConfig() }

        val updater = remember {
            // The running version is fixed here, so update checks always compare against BuildConfig.VERSION.
            Updater(updaterConfig).also { it.setRunningVersionFn { BuildConfig.VERSION } }
        }

        val updaterState = updater.state.collectAsState()

        // Run the updater check on launch, except on Windows. Failures are
        // swallowed.
        LaunchedEffect(Unit) {
            if (!isWindows()) {
                // download runs only if check returns without throwing; either throw is swallowed
                // by runCatching.
                runCatching {
                    updater.check()
                    updater.downloadInBackground()
                }
            }
        }

        // Kick off engine init on launch, publishing each state change: JCEF on macOS, KCEF elsewhere.
        LaunchedEffect(Unit) {
            if (isMacOs()) jcefInit { state -> kcefState.value = state }
            else DeskAppKcefInit { state -> kcefState.value = state }.invoke(this)
        }

        // Start the outage probe once KCEF reports Ready.
        LaunchedEffect(kcefState.value) {
            if (kcefState.value is KcefInitState.Ready) {
                outageProbe.start()
            }
        }

        // Remembered so every window gets the same factory across recompositions. Throwables
        // judged a benign Skia shutdown are dropped; all others go to the default handler for that
        // window.
        val handlerFactory = remember {
            WindowExceptionHandlerFactory { window ->
                WindowExceptionHandler { throwable ->
                    if (!isBenignSkiaShutdown(throwable)) {
                        DefaultWindowExceptionHandlerFactory.exceptionHandler(window).onException(throwable)
                    }
                }
            }
        }
        CompositionLocalProvider(LocalWindowExceptionHandlerFactory provides handlerFactory) {
            MainContent(
                applicationScope = this,
                scope        = scope,
                updater      = updater,
                bridge       = bridge,
                deskUrl      = deskUrl,
                outageProbe  = outageProbe,
                updaterState = updaterState,
                kcefState    = kcefState,
            )
        }
    }
}
