package io.pelvenor.desk.desktop

import io.pelvenor.host.desktop.compose.KcefInitState
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

/**
 * One-shot KCEF init notifier — flips [notified] from FALSE to TRUE on the first terminal
 * state ([KcefInitState.Ready] or [KcefInitState.Failed]) and forwards that state to
 * [onState]. Subsequent terminal states are dropped so a continuation cannot be resumed
 * twice. Other states are forwarded but do NOT mark notified.
 */
internal class KcefInitNotifier(
    private val notified: AtomicBoolean,
    private val onState: (KcefInitState) -> Unit,
    private val cont: CancellableContinuation<Unit>,
) : (KcefInitState) -> Unit {
    override fun invoke(s: KcefInitState) {
        logKcefState(s)
        // Every state reaches onState, repeated terminal states included. Only the resume below is
        // guarded.
        onState(s)
        when (s) {
            is KcefInitState.Ready, is KcefInitState.Failed -> {
                // Only the first terminal state wins this swap, so the continuation is resumed
                // exactly once.
                if (notified.compareAndSet(false, true)) {
                    when (s) {
                        is KcefInitState.Ready -> cont.resume(Unit)
                        is KcefInitState.Failed -> cont.resumeWithException(IllegalStateException(s.message))
                        else -> Unit
                    }
                }
            }

            else -> Unit
        }
    }
}
