/*
 * Exposes CEF client creation as a function value, returning null whenever newJbrCefClientOrNull
 * does.
 */
package io.pelvenor.desk.desktop

import org.cef.CefClient

object CefClientFactory : () -> CefClient? { override fun invoke(): CefClient? = newJbrCefClientOrNull() }
