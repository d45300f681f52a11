/*
 * Renders the updater's state as one full-width status row. A `when` maps each state to its
 * message, and the same state then picks which action buttons follow the message. The row never
 * changes the state itself: each button only calls one of the callbacks, and the caller runs the
 * matching updater action.
 */
package io.pelvenor.desk.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import io.pelvenor.host.desktop.updater.UpdaterState

/** One row above the page for the current updater state; nothing while idle. */
@Composable
fun DeskUpdateBanner(
    state: UpdaterState,
    onInstall: (UpdaterState.Available) -> Unit,
    onSkip: (String) -> Unit,
    onOpenUrl: (String) -> Unit,
    onCheck: () -> Unit,
    onInstallAndRestart: () -> Unit,
) {
    val message = when (state) {
        // Returning here emits nothing, so an idle updater takes no space above the page.
        UpdaterState.Idle -> return
        UpdaterState.Checking -> "Checking for updates…"
        UpdaterState.UpToDate -> "Pelvenor Desk is up to date"
        is UpdaterState.Available -> "Version ${state.latestVersion} is available"
        is UpdaterState.Downloading -> "Downloading version ${state.version}…"
        is UpdaterState.Downloaded -> "Update downloaded"
        is UpdaterState.Installing -> "Installing version ${state.version}…"
        is UpdaterState.Failure -> state.message
    }
    // Failures get their own background so they stand apart from the progress and info states,
    // which share one colour.
    val background = if (state is UpdaterState.Failure) Color(0xFFFDECEA) else Color(0xFFE8F0FE)
    Row(
        modifier = Modifier.fillMaxWidth().background(background).padding(horizontal = 16.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Weight 1 gives the message whatever width the buttons leave, so the buttons sit at the
        // row's end.
        Text(message, color = Color(0xFF1B1B1F), modifier = Modifier.weight(1f))
        if (state is UpdaterState.Available) {
            // Install receives the whole Available state, so the handler has the version and
            // release data without a second lookup.
            Button(onClick = { onInstall(state) }) { Text("Install") }
            OutlinedButton(onClick = { onSkip(state.latestVersion) }) { Text("Skip") }
            TextButton(onClick = { onOpenUrl(state.releaseUrl) }) { Text("Release notes") }
        }
        if (state is UpdaterState.Downloaded) Button(onClick = onInstallAndRestart) { Text("Install and restart") }
        if (state is UpdaterState.Failure) TextButton(onClick = { onOpenUrl(state.releaseUrl) }) { Text("Release page") }
        // Check now appears only after a finished check, so it cannot be pressed while a check,
        // download or install is under way.
        if (state is UpdaterState.CheckFailed || state is UpdaterState.UpToDate) TextButton(onClick = onCheck) { Text("Check now") }
    }
}
