/*
 * Loads native update libraries through JNA and drives them. On macOS the Sparkle framework is
 * loaded and its controller is created by messages sent through the Objective-C runtime functions.
 * On Windows the WinSparkle library is bound to a JNA interface. ensureLoaded must succeed first:
 * startUpdater throws without it, while WinSparkleBridge's calls do nothing. Both loaded flags are
 * volatile and only ever change from false to true.
 */
package io.pelvenor.host.desktop.updater

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.NativeLibrary
import com.sun.jna.Pointer
import com.sun.jna.WString
import java.io.File
import org.slf4j.LoggerFactory

private val log = LoggerFactory.getLogger("io.pelvenor.host.desktop.updater.SparkleBridge")

/** Sparkle 2 on macOS, driven through the Objective-C runtime. */
object SparkleBridge {
    @Volatile
    var loaded = false
        private set

    // Does nothing off macOS or once loaded. A failed attempt leaves loaded false, so a later call
    // tries again.
    fun ensureLoaded(isMacOs: Boolean) {
        if (!isMacOs || loaded) return
        loaded = try {
            // Inside the app bundle the framework sits in Contents/Frameworks, beside the runtime.
            val bundled = File(System.getProperty("java.home"), "../../../Frameworks/Sparkle.framework/Sparkle")
            // Loads the bundled framework by its canonical path if it exists, otherwise by bare
            // name through the library search path.
            NativeLibrary.getInstance(if (bundled.isFile) bundled.canonicalPath else "Sparkle")
            // Success needs the controller class to be registered in the runtime, not just the
            // library to load.
            objc("objc_getClass").invokePointer(arrayOf("SPUStandardUpdaterController")) != null
        } catch (t: Throwable) {
            log.warn("Sparkle not loaded: {}", t.toString())
            false
        }
    }

    /**
     * Creates an SPUStandardUpdaterController (kept alive by its +1 retain from alloc) and starts its
     * updater on the main thread.
     */
    fun startUpdater() {
        // Throws IllegalStateException unless ensureLoaded has succeeded.
        check(loaded) { "Sparkle is not loaded" }
        val cls = objc("objc_getClass").invokePointer(arrayOf("SPUStandardUpdaterController"))
        // With false, null and null the controller does not start its updater yet and sets no
        // delegates; the updater is started separately below.
        val ctl = send(send(cls, "alloc"), "initWithStartingUpdater:updaterDelegate:userDriverDelegate:", false, null, null)
            ?: error("SPUStandardUpdaterController init failed")
        // Sent without waiting for completion, so this returns before the updater has started on
        // the main thread.
        send(ctl, "performSelectorOnMainThread:withObject:waitUntilDone:", sel("startUpdater"), null, false)
    }

    // Each call looks up the named function in the objc library again.
    private fun objc(name: String) = NativeLibrary.getInstance("objc").getFunction(name)

    private fun sel(name: String): Pointer = objc("sel_registerName").invokePointer(arrayOf(name))

    // The selector name is registered as a selector before every message; a null receiver is
    // passed through unchanged.
    private fun send(receiver: Pointer?, selector: String, vararg args: Any?): Pointer? =
        objc("objc_msgSend").invokePointer(arrayOf(receiver, sel(selector), *args))
}

internal interface WinSparkleApi : Library {
    fun win_sparkle_set_appcast_url(url: String)
    fun win_sparkle_set_eddsa_public_key(pubkey: String): Int
    fun win_sparkle_set_app_details(companyName: WString, appName: WString, appVersion: WString)
    fun win_sparkle_init()
    fun win_sparkle_cleanup()
}

/** WinSparkle on Windows through its C API. */
object WinSparkleBridge {
    @Volatile
    private var api: WinSparkleApi? = null
    val loaded: Boolean get() = api != null

    fun ensureLoaded(isWindows: Boolean) {
        // Returns at once off Windows or once loaded. A failed load leaves api null, so a later
        // call retries.
        if (!isWindows || api != null) return
        api = try {
            Native.load("WinSparkle", WinSparkleApi::class.java)
        } catch (t: Throwable) {
            log.warn("WinSparkle not loaded: {}", t.toString())
            null
        }
    }

    fun init(config: UpdaterConfig, edPublicKeyHex: String, bundleVersion: String, windowTitle: String, companyName: String) {
        // Does nothing if the library never loaded.
        val lib = api ?: return
        lib.win_sparkle_set_appcast_url(config.sparkleAppcastUrl)
        // A zero result means the key was refused; this is only logged, and setup continues.
        if (lib.win_sparkle_set_eddsa_public_key(edPublicKeyHex) == 0) log.warn("WinSparkle refused the EdDSA public key")
        lib.win_sparkle_set_app_details(WString(companyName), WString(windowTitle), WString(bundleVersion))
        // Called last, after the appcast URL, key and app details have been set.
        lib.win_sparkle_init()
    }

    fun cleanup() {
        // Does nothing if the library never loaded.
        api?.win_sparkle_cleanup()
    }
}
