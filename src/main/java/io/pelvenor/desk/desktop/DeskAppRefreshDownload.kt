/*
 * Suspending action that always refreshes before downloading, unlike DeskAppAvailableDownload, and
 * registers DeskAppHydratedDownloadTwo to receive the resulting Available state.
 */
package io.pelvenor.desk.desktop

import io.pelvenor.host.desktop.updater.Updater

import kotlinx.coroutines.CoroutineScope

internal class DeskAppRefreshDownload(
  private val updater: Updater,
  private val exitApplication: () -> Unit,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    updater.refreshAndDownload(DeskAppHydratedDownloadTwo(updater, exitApplication))
  }
}
