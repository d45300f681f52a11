/*
 * Renders WindowContent in a Compose UI test, starting from a failed engine state. The test checks
 * the error screen, clicks Retry, sees the initializing text, and then waits for the retried start
 * to fail again. Real Updater, bridge and OutageProbe objects are passed in, so the screen runs
 * with its usual collaborators.
 */
package io.pelvenor.desk.desktop

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.window.ApplicationScope
import io.pelvenor.host.desktop.OutageProbe
import io.pelvenor.host.desktop.cloudBackendConfig
import io.pelvenor.host.desktop.compose.KcefInitState
import io.pelvenor.host.desktop.updater.Updater
import io.pelvenor.host.desktop.updater.UpdaterState
import kotlin.test.Test
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

@OptIn(ExperimentalTestApi::class)
class WindowContentTest {
    @Test fun `the error screen's Retry starts the engine again and shows the error when it fails`() = runComposeUiTest {
        val kcefState = mutableStateOf<KcefInitState>(KcefInitState.Failed("engine missing"))
        // exitApplication does nothing, so nothing the screen triggers can end the test run.
        val app = object : ApplicationScope { override fun exitApplication() = Unit }
        setContent {
            WindowContent(
                coroutineScope = CoroutineScope(Dispatchers.IO),
                updater = Updater(buildDeskUpdaterConfig()),
                bridge = PelvenorNativeBridge(cloudBackendConfig("https://api.test"), "https://desk.test"),
                deskUrl = "https://desk.test",
                outageProbe = OutageProbe("https://api.test", CoroutineScope(Dispatchers.IO)),
                applicationScope = app,
                updaterState = mutableStateOf<UpdaterState>(UpdaterState.Idle),
                kcefState = kcefState,
            )
        }
        onNodeWithText("Error: engine missing").assertExists()
        onNodeWithText("Retry").performClick()
        // After the click, the screen switches to the initializing text at once.
        onNodeWithText("Initializing…").assertExists()
        // Waits up to 60 s for kcefState to be Failed again, and requires exactly one error text,
        // so the old and new errors are not shown together.
        waitUntil(timeoutMillis = 60_000) {
            kcefState.value is KcefInitState.Failed && onAllNodes(hasText("Error: ", substring = true)).fetchSemanticsNodes().size == 1
        }
    }
}
