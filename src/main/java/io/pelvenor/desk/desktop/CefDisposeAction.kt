/*
 * Wraps cefDispose as a no-argument function value, usable wherever a () -> Unit callback is
 * expected.
 */
package io.pelvenor.desk.desktop

object CefDisposeAction : () -> Unit { override fun invoke() { cefDispose() } }
