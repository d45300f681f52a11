/*
 * Provides CEF browser, frame and query-callback objects built with java.lang.reflect.Proxy, so
 * bridge tests run without a browser engine. Each proxy handles only the methods the tests need
 * and returns null for every other call.
 */
package io.pelvenor.desk.desktop

import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList
import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.callback.CefQueryCallback

/** A CefBrowser that records every script sent to it; the engine itself cannot run here. */
class RecordingBrowser(val url: String = "https://desk.test") {
    /**
     * Scripts can be added from worker threads, such as a print result, while the test thread
     * reads, so a copy-on-write list keeps iteration consistent.
     */
    val scripts = CopyOnWriteArrayList<String>()
    /**
     * An unhandled method returns null, which works only for methods with reference or void return
     * types; a new method that returns a primitive needs its own case.
     */
    val browser: CefBrowser = Proxy.newProxyInstance(CefBrowser::class.java.classLoader, arrayOf(CefBrowser::class.java)) { _, m, args ->
        when (m.name) {
            "executeJavaScript" -> { scripts += args[0] as String; null }
            "getURL" -> url
            else -> null
        }
    } as CefBrowser

    fun frame(frameUrl: String = url, main: Boolean = true): CefFrame =
        Proxy.newProxyInstance(CefFrame::class.java.classLoader, arrayOf(CefFrame::class.java)) { _, m, _ ->
            when (m.name) {
                "isMain" -> main
                "getURL" -> frameUrl
                else -> null
            }
        } as CefFrame

    /**
     * Polls every 20 ms and returns the first matching script in recording order, so an earlier
     * match wins over a later one.
     */
    fun awaitScript(contains: String, timeoutMs: Long = 10_000): String {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            scripts.firstOrNull { contains in it }?.let { return it }
            Thread.sleep(20)
        }
        error("no script containing '$contains' in $scripts")
    }
}

/** A CefQueryCallback that keeps the answer: "ok:<value>" or "fail:<message>". */
class RecordingCallback {
    /**
     * The answer may be written on another thread than the one that reads it, so it is marked
     * volatile for visibility.
     */
    @Volatile var answer: String? = null
    /**
     * CefQueryCallback.failure takes an error code and then a message; only the message (args[1])
     * is kept.
     */
    val callback: CefQueryCallback = Proxy.newProxyInstance(CefQueryCallback::class.java.classLoader, arrayOf(CefQueryCallback::class.java)) { _, m, args ->
        when (m.name) {
            "success" -> answer = "ok:${args[0]}"
            "failure" -> answer = "fail:${args[1]}"
        }
        // Both success and failure return void, so null is a valid result for either.
        null
    } as CefQueryCallback
}
