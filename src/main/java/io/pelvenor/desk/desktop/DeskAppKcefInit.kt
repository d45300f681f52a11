/*
 * Suspending action that runs kcefInit and forwards the initialization states it reports to
 * onKcefStateChange; its scope goes unused.
 */
package io.pelvenor.desk.desktop

import io.pelvenor.host.desktop.compose.KcefInitState

import kotlinx.coroutines.CoroutineScope

internal class DeskAppKcefInit(
  private val onKcefStateChange: (KcefInitState) -> Unit,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    kcefInit(onState = onKcefStateChange)
  }
}
