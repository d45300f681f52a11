package io.pelvenor.desk.desktop

import io.pelvenor.host.desktop.updater.Updater
import io.pelvenor.host.desktop.updater.UpdaterConfig

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UpdaterInitBlock(
    private val updater: Updater,
    private val deskUpdaterConfig: UpdaterConfig,
) {
    /**
     * Runs the updater setup on Dispatchers.IO, so the caller's thread is not blocked while native
     * libraries load and the poll loop runs.
     */
    suspend operator fun invoke() {
        // Initialize the Windows backend, then Sparkle, then the poll loop, off the UI thread.
        withContext(Dispatchers.IO) {
            initUpdaterBackends(updater, deskUpdaterConfig)
        }
    }
}
