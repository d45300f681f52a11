package io.pelvenor.desk.desktop

import io.pelvenor.host.desktop.updater.Updater
import io.pelvenor.host.desktop.updater.UpdaterState

import kotlinx.coroutines.coroutineScope

/** The banner's Install: downloads, verifies and installs [update], then exits. */
suspend fun installUpdate(update: UpdaterState.Available, updater: Updater, exitApplication: () -> Unit) =
    coroutineScope { DeskAppAvailableDownload(update, updater, exitApplication)(this) }

/** The banner's Check now. */
suspend fun checkForUpdates(updater: Updater) = coroutineScope { DeskAppCheckForUpdate(updater)(this) }

/** The banner's Install and restart: refreshes the manifest, then installs and exits. */
suspend fun applyUpdate(updater: Updater, exitApplication: () -> Unit) =
    coroutineScope { DeskAppRefreshDownload(updater, exitApplication)(this) }
