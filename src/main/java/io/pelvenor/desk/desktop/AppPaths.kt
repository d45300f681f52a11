package io.pelvenor.desk.desktop

import io.pelvenor.host.desktop.appDir
import java.io.File

/** The printer prefs file, kept in the shared app dir ([appDir]). */
val printerPrefsFile: File = File(appDir, "desk-printer.json")
