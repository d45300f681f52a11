/*
 * Builds the desk window's Compose content: an update banner on some platforms, then one screen
 * chosen from the browser-engine init state. A failed init shows a Retry button that sets the
 * state to Initializing and relaunches init, with a flag so that repeated clicks start only one
 * retry. When the state is Ready, the browser screen makes a CEF client (a JBR off-screen client
 * on macOS, KCEF elsewhere), registers the bridge's router, load and request handlers, and creates
 * one browser. Each change in the outage config is passed to the bridge along with the current
 * browser, which may still be null.
 */
package io.pelvenor.desk.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.SwingPanel
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import dev.datlag.kcef.KCEF

import io.pelvenor.host.desktop.OutageProbe
import io.pelvenor.host.desktop.compose.JbrOsrPanel
import io.pelvenor.host.desktop.compose.KcefInitState
import io.pelvenor.host.desktop.compose.theme.PelvenorTheme
import io.pelvenor.host.desktop.updater.Updater
import io.pelvenor.host.desktop.updater.UpdaterState

import java.awt.BorderLayout

import javax.swing.JPanel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.cef.browser.CefBrowser
import org.cef.browser.CefRendering

/**
 * kcefState is owned by the caller and changes only when the caller applies values sent through
 * onKcefStateChange. Updater actions launch in the supplied scope; install runs on Dispatchers.IO,
 * while the other actions use that scope's own dispatcher.
 */
@Composable
fun DeskAppContent(
    scope: CoroutineScope,
    updater: Updater,
    updaterState: UpdaterState,
    kcefState: KcefInitState,
    onKcefStateChange: (KcefInitState) -> Unit,
    bridge: PelvenorNativeBridge,
    deskUrl: String,
    outageProbe: OutageProbe,
    exitApplication: () -> Unit,
) {
    PelvenorTheme {
        val coroutineScope = rememberCoroutineScope()
        // Kept across recompositions. Nothing in this function clears it; it is passed to
        // retryKcefInit together with the state callback.
        val retryInFlight = remember { mutableStateOf(false) }
        Column(modifier = Modifier.fillMaxSize()) {
            // The banner appears only on platforms that are neither macOS nor Windows.
            if (!isMacOs() && !isWindows()) {
                DeskUpdateBanner(
                    state = updaterState,
                    onInstall = { update ->
                        scope.launch(Dispatchers.IO) { installUpdate(update, updater, exitApplication) }
                    },
                    onSkip = { version -> updater.skipVersion(version) },
                    onOpenUrl = { url -> openInBrowser(url) },
                    onCheck = { scope.launch { checkForUpdates(updater) } },
                    onInstallAndRestart = { scope.launch { applyUpdate(updater, exitApplication) } },
                )
            }
            when (kcefState) {
                is KcefInitState.Downloading -> LoadingScreen("Downloading browser engine… ${kcefState.percent.toInt()}%")
                KcefInitState.Initializing -> LoadingScreen("Initializing…")
                is KcefInitState.Failed -> ErrorScreen(
                    message = kcefState.message,
                    onRetry = {
                        if (!retryInFlight.value) {
                            retryInFlight.value = true
                            // Setting Initializing before launching means the next recomposition
                            // replaces the error screen with the loading screen at once.
                            onKcefStateChange(KcefInitState.Initializing)
                            // This scope comes from rememberCoroutineScope, so the retry is
                            // cancelled if this content leaves the composition.
                            coroutineScope.launch {
                                retryKcefInit(onKcefStateChange, retryInFlight)
                            }
                        }
                    },
                )
                KcefInitState.Ready -> DeskBrowserScreen(
                    bridge = bridge,
                    url = deskUrl,
                    outageProbe = outageProbe,
                )
            }
        }
    }
}

@Composable
private fun LoadingScreen(message: String) {
    Box(
        modifier = Modifier.fillMaxSize().background(Color.White),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            CircularProgressIndicator()
            Text(message, modifier = Modifier.padding(top = 16.dp))
        }
    }
}

@Composable
private fun ErrorScreen(message: String, onRetry: () -> Unit) {
    Box(
        modifier = Modifier.fillMaxSize().background(Color.White),
        contentAlignment = Alignment.Center,
    ) {
        Column(verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            Text("Error: $message", color = Color.Red)
            Spacer(Modifier.height(16.dp))
            Button(onClick = onRetry) { Text("Retry") }
        }
    }
}

@Composable
private fun DeskBrowserScreen(bridge: PelvenorNativeBridge, url: String, outageProbe: OutageProbe) {
    // remember keeps one router and one handler of each kind for the life of this screen, so
    // recomposition never builds new ones to register.
    val router = remember { bridge.createMessageRouter() }
    val loadHandler = remember { bridge.createLoadHandler() }
    val requestHandler = remember { bridge.createRequestHandler() }
    // Stays null until an effect creates the browser; each effect checks it is null so that no
    // second browser is made.
    val browser = remember { mutableStateOf<CefBrowser?>(null) }

    if (isMacOs()) {
        // macOS renders off-screen into a JBR panel that is shown right away.
        val jbrClient = remember { newJbrCefClientOrNull() }
        val osrPanel = remember { JbrOsrPanel() }
        SwingPanel(factory = { JPanel(BorderLayout()).apply { add(osrPanel, BorderLayout.CENTER) } }, modifier = Modifier.fillMaxSize())
        // Keyed on the remembered client, so the effect runs once. If the client is null, no
        // browser is created and the panel stays empty.
        LaunchedEffect(jbrClient) {
            if (jbrClient != null && browser.value == null) {
                jbrClient.addMessageRouter(router)
                jbrClient.addLoadHandler(loadHandler)
                jbrClient.addRequestHandler(requestHandler)
                val cb = jbrClient.createBrowser(url, osrPanel.asRendering(), false)
                // The panel is linked to the browser, and then the browser is created right away
                // and marked visible.
                osrPanel.attachBrowser(cb)
                cb.createImmediately()
                cb.setWindowVisibility(true)
                browser.value = cb
            }
        }
    } else {
        // This blocking call runs on the composition thread, on first composition only.
        val kcefClient = remember { KCEF.newClientOrNullBlocking() }
        LaunchedEffect(kcefClient) {
            if (kcefClient != null && browser.value == null) {
                kcefClient.addMessageRouter(router)
                kcefClient.addLoadHandler(loadHandler)
                kcefClient.addRequestHandler(requestHandler)
                browser.value = kcefClient.createBrowser(url, CefRendering.DEFAULT, false)
            }
        }
        // Unlike the macOS path, the Swing panel appears only once the browser exists, because it
        // hosts the browser's own uiComponent.
        browser.value?.let { cb ->
            SwingPanel(factory = { JPanel(BorderLayout()).apply { add(cb.uiComponent, BorderLayout.CENTER) } }, modifier = Modifier.fillMaxSize())
        }
    }

    // Push the OutageProbe snapshot into the host-side bridge whenever it
    // changes.
    val outageState by outageProbe.config.collectAsState()
    // Keyed only on outageState. The first run may see a null browser, since browser creation
    // happens in a separate coroutine. It does not run again when the browser appears, only when
    // the config changes.
    LaunchedEffect(outageState) {
        bridge.updateConfig(outageState, browser.value)
    }
}
