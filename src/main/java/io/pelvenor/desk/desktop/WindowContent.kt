/*
 * Composes the main window and its content. MainContent builds the window lambda once and invokes
 * it. WindowContent starts the updater and hands the current updater and engine states down to the
 * desk. retryKcefInit reruns engine start-up on request. Engine state flows back up through
 * onKcefStateChange, which writes the MutableState the caller owns, so every reader sees the new
 * value on recomposition.
 */
package io.pelvenor.desk.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.window.ApplicationScope
import io.pelvenor.host.desktop.OutageProbe
import io.pelvenor.host.desktop.compose.KcefInitState
import io.pelvenor.host.desktop.updater.Updater
import io.pelvenor.host.desktop.updater.UpdaterState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

/** The application's content: the main window. */
@Composable
fun MainContent(
    applicationScope: ApplicationScope,
    scope: CoroutineScope,
    updater: Updater,
    bridge: PelvenorNativeBridge,
    deskUrl: String,
    outageProbe: OutageProbe,
    updaterState: State<UpdaterState>,
    kcefState: MutableState<KcefInitState>,
) {
    // The lambda is keyed only on applicationScope, so it keeps the other arguments it was built
    // with. Passing a different updater, bridge or URL later does not rebuild it.
    val window = remember(applicationScope) {
        MainWindowLambda(applicationScope, scope, updater, bridge, deskUrl, outageProbe, updaterState, kcefState)
    }
    window()
}

/** The window's content: starts the updater backends and shows the desk. */
@Composable
fun WindowContent(
    coroutineScope: CoroutineScope,
    updater: Updater,
    bridge: PelvenorNativeBridge,
    deskUrl: String,
    outageProbe: OutageProbe,
    applicationScope: ApplicationScope,
    updaterState: State<UpdaterState>,
    kcefState: MutableState<KcefInitState>,
) {
    // Runs once per updater instance. A new updater cancels the running block and starts another.
    LaunchedEffect(updater) {
        UpdaterInitBlock(updater, buildDeskUpdaterConfig())()
    }
    // Reading .value here makes this content recompose whenever either state changes.
    DeskAppContent(
        scope = coroutineScope,
        updater = updater,
        updaterState = updaterState.value,
        kcefState = kcefState.value,
        onKcefStateChange = { kcefState.value = it },
        bridge = bridge,
        deskUrl = deskUrl,
        outageProbe = outageProbe,
        exitApplication = applicationScope::exitApplication,
    )
}

/** Starts the engine again (JCEF on macOS, KCEF elsewhere), then clears [retryInFlight]. */
suspend fun retryKcefInit(onKcefStateChange: (KcefInitState) -> Unit, retryInFlight: MutableState<Boolean>) {
    try {
        // The finally clears the flag even when engine start throws or the coroutine is cancelled.
        if (isMacOs()) jcefInit(onKcefStateChange) else coroutineScope { DeskAppKcefInit(onKcefStateChange)(this) }
    } finally {
        retryInFlight.value = false
    }
}
