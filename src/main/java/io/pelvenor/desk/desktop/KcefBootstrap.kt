/*
 * Starts and shuts down an embedded Chromium engine for the desktop app, reporting progress to the
 * caller through an onState callback that receives KcefInitState values. jcefInit uses the CefApp
 * from the JetBrains runtime directly and keeps that instance in a shared atomic reference, which
 * newJbrCefClientOrNull reads and jcefDispose clears. kcefInit instead installs a KCEF bundle into
 * appDir and guards GPU start-up with two flag files, so a run that crashes during GPU init makes
 * every later run use software rendering. cefDispose chooses the teardown with the same OS check:
 * the JCEF one on macOS, the KCEF one elsewhere.
 */
package io.pelvenor.desk.desktop

import com.jetbrains.cef.JCefAppConfig
import dev.datlag.kcef.KCEF
import dev.datlag.kcef.KCEFBuilder
import io.pelvenor.host.desktop.appDir
import io.pelvenor.host.desktop.compose.KcefInitState
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import javax.swing.SwingUtilities
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.cef.CefApp
import org.cef.CefClient
import org.cef.CefSettings
import org.slf4j.LoggerFactory

private val log = LoggerFactory.getLogger("io.pelvenor.desk.desktop.KcefBootstrap")

/**
 * The OS check runs once, when the file is loaded; a missing os.name property counts as not macOS.
 */
private val isMacOs = System.getProperty("os.name").orEmpty().contains("mac", ignoreCase = true)

fun isMacOs(): Boolean = isMacOs
/**
 * Stays null until initCefAppOnEdt stores an app, and becomes null again after jcefDispose.
 */
private val cefAppRef = AtomicReference<CefApp?>(null)

private const val JBR_RELEASE = "jbr-release-25.0.3b329.124"

fun cefDispose() {
  if (isMacOs) jcefDispose() else kcefDispose()
}

/**
 * Returns null before jcefInit has stored an app and after jcefDispose has cleared it.
 */
fun newJbrCefClientOrNull(): CefClient? = cefAppRef.get()?.createClient()

/**
 * Reports Initializing first, then suspends until exactly one further state, Ready or Failed, has
 * been reported.
 */
suspend fun jcefInit(onState: (KcefInitState) -> Unit) {
  onState(KcefInitState.Initializing)

  enableJcefRemoteMode()
  val existing = cefAppRef.get()
  // A terminated instance is not reused, so the code falls through to a fresh CefApp.startup.
  if (existing != null && !existing.isTerminated) {
    log.info("jcefInit: reusing existing CefApp instance")
    onState(KcefInitState.Ready)
    return
  }

  val appConfig = JCefAppConfig.getInstance()
  val cefSettings = appConfig.cefSettings
  // Uses the same kcef-cache directory that kcefInit configures as its cache path.
  val cacheDir = File(appDir, "kcef-cache").apply { mkdirs() }
  cefSettings.cache_path = cacheDir.absolutePath
  cefSettings.windowless_rendering_enabled = true
  val appArgs = buildJcefAppArgs(appConfig.appArgs)

  log.info("jcefInit: OSR/remote mode; calling CefApp.startup with args={}", appArgs.toList())

  // CefApp.startup runs on the caller's thread, while getInstance is posted to the Swing thread;
  // the coroutine resumes only when notify fires.
  suspendCancellableCoroutine<Unit> { cont ->
    val notified = AtomicBoolean(false)
    // Reports only the first state and resumes the caller once.
    fun notify(state: KcefInitState) {
      // The compareAndSet ignores any state after the first one, such as a SHUTTING_DOWN arriving
      // after Ready.
      if (notified.compareAndSet(false, true)) {
        onState(state)
        // If the caller was cancelled, onState is still called but the continuation is not
        // resumed.
        if (cont.isActive) cont.resume(Unit)
      }
    }
    val ok = CefApp.startup(appArgs)
    if (!ok) {
      notify(KcefInitState.Failed("CefApp.startup() returned false"))
      return@suspendCancellableCoroutine
    }

    SwingUtilities.invokeLater {
      initCefAppOnEdt(cefSettings, ::notify)
    }
  }
}

/**
 * Calls a static method through reflection; if that fails, the failure is only logged at debug
 * level and init continues.
 */
private fun enableJcefRemoteMode() {
  runCatching {
    val m = CefApp::class.java.getDeclaredMethod("setIsRemoteEnabled", Boolean::class.javaPrimitiveType)
    m.invoke(null, true)
  }.onFailure {
    log.debug("jcefInit: setIsRemoteEnabled not available — relying on system property")
  }
}

private fun buildJcefAppArgs(baseArgs: Array<String>): Array<String> {
  // PELVENOR_CEF_ARGS is split on runs of whitespace and empty pieces are dropped, so an unset or
  // blank variable adds nothing.
  val fromEnv = System.getenv("PELVENOR_CEF_ARGS")?.trim()?.split(Regex("\\s+"))?.filter { it.isNotEmpty() } ?: emptyList()
  // Base arguments come first. For example, base ["--x"] with PELVENOR_CEF_ARGS " --a  --b " gives
  // ["--x", "--a", "--b"].
  return (baseArgs.toList() + fromEnv).toTypedArray()
}

private fun initCefAppOnEdt(cefSettings: CefSettings, notify: (KcefInitState) -> Unit) {
  try {
    val app = CefApp.getInstance(cefSettings)
    // The app is stored before its state is checked, so an instance in a terminal state is still
    // held and is later disposed by jcefDispose.
    cefAppRef.set(app)
    val currentState = CefApp.getState()
    log.info("jcefInit: CefApp.getInstance returned; state={}", currentState)

    if (currentState == CefApp.CefAppState.TERMINATED ||
      currentState == CefApp.CefAppState.SHUTTING_DOWN
    ) {
      notify(KcefInitState.Failed("CefApp is in terminal state $currentState after getInstance"))
      return
    }
    if (currentState == CefApp.CefAppState.INITIALIZED) {
      notify(KcefInitState.Ready)
      return
    }

    // Reached only when the app is neither initialized nor terminal; states other than the three
    // handled ones are ignored until a later callback arrives.
    app.onInitialization { state ->
      log.info("jcefInit: CefAppState → {}", state)
      when (state) {
        CefApp.CefAppState.INITIALIZED -> notify(KcefInitState.Ready)
        CefApp.CefAppState.TERMINATED,
        CefApp.CefAppState.SHUTTING_DOWN -> notify(
          KcefInitState.Failed("CefApp terminated during init: $state"),
        )
        else -> {}
      }
    }
  } catch (e: Throwable) {
    // Any Throwable, including errors raised inside getInstance, becomes a Failed state, so the
    // suspended caller still resumes.
    log.error("jcefInit: exception on EDT", e)
    notify(KcefInitState.Failed(e.message ?: "Unknown JCEF init error"))
  }
}

fun jcefDispose() {
  // getAndSet lets only one caller take the stored app, so a given instance is disposed at most
  // once.
  val app = cefAppRef.getAndSet(null) ?: return
  runCatching {
    if (!app.isTerminated) app.dispose()
  }.onFailure { log.warn("jcefDispose: dispose failed: ${it.message}") }
}

/**
 * Desk-specific bootstrap: installs + initializes KCEF on the desktop JVM.
 */
suspend fun kcefInit(
  cefArgs: List<String> = emptyList(),
  onState: (KcefInitState) -> Unit
) = withContext(Dispatchers.IO) {
  data class Config(
    val installDir: File,
    val oldInstallDir: File,
    val cacheDir: File,
    val logsDir: File
  )
  // installDir is tagged with the release name, and oldInstallDir is the untagged directory that
  // onInitialized later deletes.
  fun config() = Config(File(appDir, "kcef-bundle-$JBR_RELEASE"), File(appDir, "kcef-bundle"), File(appDir, "kcef-cache"), File(appDir, "logs"))
  val cfg = config().apply {
    installDir.mkdirs()
    cacheDir.mkdirs()
    logsDir.mkdirs()
  }

  // The pending flag is created when GPU init starts and deleted on success, error or restart. If
  // it survives to the next start, that run crashed and the software flag is written.
  val pendingFlag = File(appDir, "kcef-gpu-init-desk.pending")
  val softwareFlag = File(appDir, "kcef-software-render")
  val forceGpu = System.getenv("PELVENOR_FORCE_GPU")?.lowercase()
  // The value is lowercased first, so "TRUE" also forces GPU by deleting both flags.
  if (forceGpu in setOf("1", "true")) {
    runCatching { softwareFlag.delete() }
    runCatching { pendingFlag.delete() }
  }
  // A leftover pending flag means the last GPU init never completed.
  if (pendingFlag.exists() && !softwareFlag.exists()) {
    runCatching { softwareFlag.createNewFile() }
      .onFailure { log.warn("kcefInit: failed to persist software-render decision: ${it.message}") }
    log.warn(
      "kcefInit: previous GPU init crashed — switching to software rendering permanently. " +
        "Delete {} (or set PELVENOR_FORCE_GPU=1) to retry GPU.",
      softwareFlag.absolutePath
    )
  }
  // The pending flag is cleared on every start, so it reflects only the current run.
  runCatching { pendingFlag.delete() }

  // The software flag persists across runs; only deleting it or setting PELVENOR_FORCE_GPU
  // switches back to GPU.
  val useSoftware = softwareFlag.exists()
  val effectiveCefArgs = buildKcefArgs(cefArgs, useSoftware)
  log.info("kcefInit: render mode={} cefArgs={}", if (useSoftware) "software" else "gpu", effectiveCefArgs)

  var lastError: String? = null
  // This value is only logged; the KCEF builder still decides whether to download.
  val bundleResourcesPresent = File(cfg.installDir, "icudtl.dat").exists()
  log.info("kcefInit: bundle={} bundleResourcesPresent={}", cfg.installDir.absolutePath, bundleResourcesPresent)

  // Runs blocking on the IO dispatcher. onError stores lastError, and onRestartRequired puts it in
  // its message. For example, lastError "boom" gives "Browser engine failed to initialize (restart
  // required). boom. Please close and reopen the app.", and listOfNotNull drops the middle part
  // when it is null.
  KCEF.initBlocking(
    builder = {
      installDir(cfg.installDir)
      download { github { release(JBR_RELEASE) } }
      if (effectiveCefArgs.isNotEmpty()) addArgs(*effectiveCefArgs.toTypedArray())
      progress {
        onInitializing {
          // In software mode the sentinel is not armed, because the fallback is already in effect.
          if (!useSoftware) {
            runCatching { pendingFlag.createNewFile() }.onFailure {
              log.warn("kcefInit: failed to arm GPU-init sentinel: ${it.message}")
            }
          }
        }
        onDownloading { percent -> onState(KcefInitState.Downloading(percent)) }
        onInitialized {
          runCatching { pendingFlag.delete() }
          // Reclaim disk from the legacy un-tagged bundle directory if it still exists.
          runCatching { if (cfg.oldInstallDir.exists()) cfg.oldInstallDir.deleteRecursively() }
            .onFailure { log.warn("kcefInit: failed to reclaim old bundle dir: ${it.message}") }
          onState(KcefInitState.Ready)
        }
      }
      settings {
        cachePath = cfg.cacheDir.absolutePath
        logFile = File(cfg.logsDir, "cef-desk.log").absolutePath
        logSeverity = KCEFBuilder.Settings.LogSeverity.Verbose
        // The helper binary and the resources are all resolved inside the same release-tagged
        // installDir.
        val helperName = if (isWindows()) "jcef_helper.exe" else "jcef_helper"
        browserSubProcessPath = File(cfg.installDir, helperName).absolutePath
        resourcesDirPath = cfg.installDir.absolutePath
        localesDirPath = File(cfg.installDir, "locales").absolutePath
        locale = "en-US"
      }
    },
    onError = { error ->
      runCatching { pendingFlag.delete() }
      lastError = error?.message ?: "Unknown KCEF error"
      log.error("KCEF init failed: $lastError", error)
      onState(KcefInitState.Failed(lastError!!))
    },
    onRestartRequired = {
      runCatching { pendingFlag.delete() }
      log.warn("KCEF restart required after init failure: {} — not auto-relaunching", lastError)
      onState(
        KcefInitState.Failed(
          listOfNotNull(
            "Browser engine failed to initialize (restart required).",
            lastError?.let { "$it." },
            "Please close and reopen the app."
          ).joinToString(" ")
        )
      )
    }
  )
}

private fun buildKcefArgs(cefArgs: List<String>, useSoftware: Boolean): List<String> {
  // Software mode prepends both GPU switches, so caller and environment arguments come after them;
  // for example software mode with cefArgs ["--a"] and PELVENOR_CEF_ARGS "--b" gives
  // ["--disable-gpu", "--disable-gpu-compositing", "--a", "--b"].
  val gpuArgs = if (useSoftware) listOf("--disable-gpu", "--disable-gpu-compositing") else emptyList()
  // Parses the variable the same way buildJcefAppArgs does.
  val fromEnv = System.getenv("PELVENOR_CEF_ARGS")?.trim()?.split(Regex("\\s+"))?.filter { it.isNotEmpty() } ?: emptyList()
  return gpuArgs + cefArgs + fromEnv
}

/**
 * Dispose failures are logged as warnings and not rethrown.
 */
fun kcefDispose() {
  runCatching { KCEF.disposeBlocking() }
    .onFailure { log.warn("KCEF dispose failed: ${it.message}") }
}
