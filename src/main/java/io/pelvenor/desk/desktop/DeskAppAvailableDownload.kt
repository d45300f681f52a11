/*
 * Suspending action that downloads an available update, ignoring its coroutine scope, and hands
 * cefDispose and exitApplication on to the download helper.
 */
package io.pelvenor.desk.desktop

import io.pelvenor.host.desktop.updater.Updater
import io.pelvenor.host.desktop.updater.UpdaterState

import kotlinx.coroutines.CoroutineScope

internal class DeskAppAvailableDownload(
  private val available: UpdaterState.Available,
  private val updater: Updater,
  private val exitApplication: () -> Unit,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // When the update's assets are not yet hydrated, the refresh path runs instead, and its
    // callback does the download.
    if (!available.assetsHydrated) {
      updater.refreshAndDownload(DeskAppHydratedDownloadOne(updater, exitApplication))
      return
    }
    downloadAvailableAndMaybeExit(updater, available, ::cefDispose, exitApplication)
  }
}
