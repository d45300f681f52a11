/*
 * DeskAppAvailableDownload hands this callback to refreshAndDownload; it passes the Available
 * state it receives, along with cefDispose and exitApplication, to the hydrated-download helper.
 */
package io.pelvenor.desk.desktop

import io.pelvenor.host.desktop.updater.Updater
import io.pelvenor.host.desktop.updater.UpdaterState

/**
 * Downloads [hydrated] after a `refreshAndDownload` hydration completes.
 */
internal class DeskAppHydratedDownloadOne(
  private val updater: Updater,
  private val exitApplication: () -> Unit,
) : suspend (UpdaterState.Available) -> Unit {
  override suspend fun invoke(hydrated: UpdaterState.Available) {
    downloadHydratedAndMaybeExit(updater, hydrated, ::cefDispose, exitApplication)
  }
}
