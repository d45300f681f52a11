/*
 * Builds the main application window as a composable that is invoked like a function. It holds the
 * app-wide scope, updater, bridge, URL, probe and state objects and forwards all of them unchanged
 * to WindowContent. Closing the window follows a fixed order: it marks shutdown as begun, disposes
 * CEF, frees WinSparkle's native resources on Windows when they were loaded, and only then exits
 * the application.
 */
package io.pelvenor.desk.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window

import io.pelvenor.host.desktop.AppShutdown
import io.pelvenor.host.desktop.OutageProbe
import io.pelvenor.host.desktop.compose.KcefInitState
import io.pelvenor.host.desktop.updater.Updater
import io.pelvenor.host.desktop.updater.UpdaterState
import io.pelvenor.host.desktop.updater.WinSparkleBridge

import kotlinx.coroutines.CoroutineScope

class MainWindowLambda(
    private val applicationScope: ApplicationScope,
    private val coroutineScope: CoroutineScope,
    private val updater: Updater,
    private val bridge: PelvenorNativeBridge,
    private val deskUrl: String,
    private val outageProbe: OutageProbe,
    private val updaterState: State<UpdaterState>,
    private val kcefState: MutableState<KcefInitState>,
) {
    @Composable
    operator fun invoke() {
        // Remembered per applicationScope, so recompositions reuse one close handler; it is
        // rebuilt only if the scope changes.
        val onCloseRequest: () -> Unit = remember(applicationScope) {
            {
                // Set first, so shutdown is already flagged while CEF and WinSparkle are torn
                // down.
                AppShutdown.begun.set(true)
                cefDispose()
                // Release WinSparkle's native resources before exiting.
                if (isWindows() && WinSparkleBridge.loaded) {
                    WinSparkleBridge.cleanup()
                }
                // Exit comes last, after all native cleanup has returned.
                applicationScope.exitApplication()
            }
        }
        Window(
            onCloseRequest = onCloseRequest,
            title = "Pelvenor Desk",
            icon = painterResource("pelvenor.png"),
        ) {
            WindowContent(
                coroutineScope = coroutineScope,
                updater = updater,
                bridge = bridge,
                deskUrl = deskUrl,
                outageProbe = outageProbe,
                applicationScope = applicationScope,
                updaterState = updaterState,
                kcefState = kcefState,
            )
        }
    }
}
