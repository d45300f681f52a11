/*
 * Checks that awaitEngineInit hands its first argument a state callback, forwards every reported
 * state to the second, and completes at the first terminal state. It returns normally when that
 * state is Ready and throws when it is Failed.
 */
package io.pelvenor.desk.desktop

import io.pelvenor.host.desktop.compose.KcefInitState
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.runBlocking

class RenderVerifyTest {
    @Test fun `the notifier resumes once on the first terminal state and forwards every state`() = runBlocking {
        val seen = mutableListOf<KcefInitState>()
        awaitEngineInit({ onState ->
            onState(KcefInitState.Downloading(50f))
            onState(KcefInitState.Ready)
            onState(KcefInitState.Failed("late"))
        }, { seen += it })
        // States reported after Ready are still forwarded, even though the call has already
        // resumed.
        assertEquals(listOf(KcefInitState.Downloading(50f), KcefInitState.Ready, KcefInitState.Failed("late")), seen)
        val failure = assertFailsWith<IllegalStateException> {
            // Failed comes first here, so an IllegalStateException carries its text, and the Ready
            // that follows does not change the outcome.
            awaitEngineInit({ onState -> onState(KcefInitState.Failed("no engine")); onState(KcefInitState.Ready) }, { })
        }
        assertEquals("no engine", failure.message)
    }
}
