/*
 * Wraps app content in the default Material 3 theme, with no custom colours or typography.
 */
package io.pelvenor.host.desktop.compose.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun PelvenorTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
