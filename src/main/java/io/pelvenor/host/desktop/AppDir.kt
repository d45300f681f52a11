package io.pelvenor.host.desktop

import java.io.File

/** The shared app dir under the user's home: prefs, updater state, engine bundle and logs. */
val appDir: File = File(System.getProperty("user.home"), ".pelvenor")

fun ensureAppDir() {
    // Also creates missing parents; an existing dir is left as it is.
    appDir.mkdirs()
}
