package io.pelvenor.host.desktop

import java.util.concurrent.atomic.AtomicBoolean
import org.slf4j.LoggerFactory

private val log = LoggerFactory.getLogger("io.pelvenor.host.desktop.Shutdown")

/** Set once the app starts shutting down (window closed, or exit for an update). */
object AppShutdown {
    // The uncaught-exception handler reads this; nothing here ever clears it.
    val begun = AtomicBoolean(false)
}

/**
 * True when [t], or one of its causes, is thrown from Skia / skiko: the render layer failing while
 * its window is being torn down.
 */
fun isBenignSkiaShutdown(t: Throwable): Boolean =
    generateSequence(t) { it.cause }.take(16).any { e ->
        e.javaClass.name.startsWith("org.jetbrains.skiko.") ||
            e.stackTrace.firstOrNull()?.className?.let {
                // Also checks the top stack frame, to catch errors of other types thrown from
                // inside Skia or skiko.
                it.startsWith("org.jetbrains.skia.") || it.startsWith("org.jetbrains.skiko.")
            } == true
    }

/**
 * Default uncaught-exception handler: once shutdown has begun, Skia teardown errors are dropped;
 * everything else is logged.
 */
fun installShutdownExceptionGuard() {
    // Replaces any earlier default handler. A handler set on a single thread still takes
    // precedence over it.
    Thread.setDefaultUncaughtExceptionHandler { thread, e ->
        if (AppShutdown.begun.get() && isBenignSkiaShutdown(e)) return@setDefaultUncaughtExceptionHandler
        log.error("Uncaught exception in thread {}", thread.name, e)
    }
}
