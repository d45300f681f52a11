/*
 * Suspending action that asks the updater to check for an update with activeUser set to true; its
 * scope goes unused.
 */
package io.pelvenor.desk.desktop

import io.pelvenor.host.desktop.updater.Updater

import kotlinx.coroutines.CoroutineScope

internal class DeskAppCheckForUpdate(private val updater: Updater) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    updater.checkForUpdate(activeUser = true)
  }
}
