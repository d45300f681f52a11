/*
 * DeskAppRefreshDownload hands this callback to refreshAndDownload; it does the same as
 * DeskAppHydratedDownloadOne and forwards the Available state to the hydrated-download helper.
 */
package io.pelvenor.desk.desktop

import io.pelvenor.host.desktop.updater.Updater
import io.pelvenor.host.desktop.updater.UpdaterState

internal class DeskAppHydratedDownloadTwo(
  private val updater: Updater,
  private val exitApplication: () -> Unit,
) : suspend (UpdaterState.Available) -> Unit {
  override suspend fun invoke(hydrated: UpdaterState.Available) {
    downloadHydratedAndMaybeExit(updater, hydrated, ::cefDispose, exitApplication)
  }
}
