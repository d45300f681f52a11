/*
 * Checks for application updates, downloads and verifies them and launches the installers,
 * reporting every step through one state flow. A check reads a JSON manifest and accepts its tag
 * only with the configured prefix and a version matching a plain pattern. The version is offered
 * when it is newer than the running one and, for automatic checks, not skipped. Installers are
 * downloaded into a temp directory per version, together with a detached armoured OpenPGP
 * signature. A file is kept only if the pinned key signed it; any failure deletes the file and
 * sets a failure state. The poll loop repeats checks every six hours.
 */
package io.pelvenor.host.desktop.updater

import java.io.File
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.net.http.HttpResponse.BodyHandlers
import java.nio.file.Files
import java.security.GeneralSecurityException
import java.time.Duration
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection
import org.bouncycastle.openpgp.PGPSignatureList
import org.bouncycastle.openpgp.PGPUtil
import org.bouncycastle.openpgp.bc.BcPGPObjectFactory
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator
import org.bouncycastle.openpgp.operator.bc.BcPGPContentVerifierBuilderProvider
import org.bouncycastle.util.encoders.Hex
import org.slf4j.LoggerFactory

private val log = LoggerFactory.getLogger("io.pelvenor.host.desktop.updater.Updater")
/**
 * Six hours: 6 × 60 × 60 × 1000 = 21,600,000 ms.
 */
private const val POLL_INTERVAL_MS = 6L * 60 * 60 * 1000
/**
 * ignoreUnknownKeys lets the manifest carry fields that Manifest does not declare.
 */
private val manifestJson = Json { ignoreUnknownKeys = true }
/**
 * The version must start with a digit, followed only by digits, letters, dots, plus and minus.
 * "1.2.3-rc1" passes, but anything with a slash or a space fails; the version is later used in
 * file and URL paths.
 */
private val versionPattern = Regex("[0-9][0-9A-Za-z.+-]*")

@Serializable
private class Manifest(val tag: String, val assets: List<String> = emptyList())

/** Numeric part-by-part order: "1.0.10" is newer than "1.0.9"; missing parts count as 0. */
private fun compareVersions(a: String, b: String): Int {
    // Each dot-separated part keeps only its leading digits: "10-rc1" becomes 10, and a part with
    // no leading digit becomes 0.
    fun parts(v: String) = v.split('.').map { it.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }
    val (pa, pb) = parts(a) to parts(b)
    // The shorter list is padded with zeros and the first nonzero difference is returned: 1.2
    // against 1.2.0 gives 0, and 1.0.10 against 1.0.9 gives 1.
    return (0 until maxOf(pa.size, pb.size)).map { pa.getOrElse(it) { 0 } - pb.getOrElse(it) { 0 } }.firstOrNull { it != 0 } ?: 0
}

/** Reads the release manifest; downloads, verifies (pinned OpenPGP key) and hands installers to the OS. */
class Updater(private val config: UpdaterConfig) {
    private val mutableState = MutableStateFlow<UpdaterState>(UpdaterState.Idle)
    val state: StateFlow<UpdaterState> = mutableState
    /**
     * Until setRunningVersionFn is called the running version is "0", so any manifest version with
     * a nonzero part counts as newer.
     */
    private var runningVersion: () -> String = { "0" }
    /**
     * runPollLoop reads this on every cycle; by default, either native updater being loaded stops
     * the poll from checking.
     */
    private var sparkleLoaded: () -> Boolean = { SparkleBridge.loaded || WinSparkleBridge.loaded }
    /**
     * Holds a single skipped version as text: skipVersion writes it and checks read it.
     */
    private val skipFile = File(config.appDirOverride, "updater-skipped-version")
    /**
     * Created on the first download, so checks alone never create a temp directory.
     */
    private val tempDir by lazy { Files.createTempDirectory(config.tempDirPrefix).toFile() }
    /**
     * Redirects are followed except from https to http (the NORMAL policy), and a connection may
     * take up to 15 s.
     */
    private val client = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(15))
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build()

    /** Hands a verified installer to the OS; tests swap it to record the install step. */
    internal var launcher: (File) -> Unit = ::launchInstaller

    fun setRunningVersionFn(fn: () -> String) { runningVersion = fn }

    fun setSparkleLoadedFn(fn: () -> Boolean) { sparkleLoaded = fn }

    /** Automatic check: a version skipped with [skipVersion] is not offered. */
    suspend fun check() = checkForUpdate(activeUser = false)

    /** With [activeUser] the skipped version is offered as well. */
    suspend fun checkForUpdate(activeUser: Boolean) {
        // Checking is published before the work starts, so the poll loop sees that a check is in
        // progress.
        mutableState.value = UpdaterState.Checking
        mutableState.value = attempt({ UpdaterState.CheckFailed("Update check failed: $it", config.releasesUrl) }) {
            val latest = fetchLatest()
            // A null result means nothing newer. An automatic check also hides the version stored
            // in the skip file.
            if (latest == null || (!activeUser && latest.latestVersion == skippedVersion())) UpdaterState.UpToDate else latest
        }
    }

    /** Downloads and verifies the installer of an offered update ahead of the user's click. */
    suspend fun downloadInBackground() {
        // Acts only while the state is Available; in any other state it returns with no change.
        val available = state.value as? UpdaterState.Available ?: return
        // An unsupported system, or no asset with the matching suffix, ends in NoInstallerForOs
        // instead of a download.
        val asset = (selectArtifactSuffix() as? ArtifactChoice.Available)?.let { selectReleaseAsset(available.assets, it) }
            ?: return notifyNoInstallerForOs(available.latestVersion, available.releaseUrl)
        // On failure fetchVerified has already set a failure state, so this only returns.
        val file = fetchVerified(available.latestVersion, available.releaseUrl, asset) ?: return
        mutableState.value = UpdaterState.Downloaded(available.latestVersion, available.releaseUrl, file)
    }

    /** Re-reads the manifest (ignoring a skip) and hands a newer version to [callback]. */
    suspend fun refreshAndDownload(callback: suspend (UpdaterState.Available) -> Unit) {
        // The callback runs only if the check left the state Available.
        checkForUpdate(activeUser = true)
        (state.value as? UpdaterState.Available)?.let { callback(it) }
    }

    suspend fun downloadAndInstall(latestVersion: String, releaseUrl: String, asset: String) {
        // fetchVerified checks the signature again on a file already present in the temp dir, so
        // calling this after downloadInBackground does not download the installer a second time.
        val file = fetchVerified(latestVersion, releaseUrl, asset) ?: return
        mutableState.value = UpdaterState.Installing(latestVersion)
        // The failure lambda sets LaunchFailed itself and returns Unit; the result of attempt is
        // not used.
        attempt({ mutableState.value = UpdaterState.LaunchFailed("Could not start the installer: $it", releaseUrl) }) {
            // Runs on the IO dispatcher because the launcher can block while it waits for the
            // installer process.
            withContext(Dispatchers.IO) { launcher(file) }
        }
    }

    fun notifyNoInstallerForOs(version: String, url: String) {
        mutableState.value = UpdaterState.NoInstallerForOs(version, url)
    }

    /** Remembers [version] in the app dir so automatic checks stop offering it. */
    fun skipVersion(version: String) {
        // Saving is best effort: a write error is only logged, and the state below still changes.
        runCatching { config.appDirOverride.mkdirs(); skipFile.writeText(version) }
            .onFailure { log.warn("Could not save skipped version: ${it.message}") }
        // Clears the offer only when the skipped version is the one currently offered.
        if ((state.value as? UpdaterState.Available)?.latestVersion == version) mutableState.value = UpdaterState.Idle
    }

    /** Checks every 6 hours unless Sparkle/WinSparkle runs the checks or an update is under way. */
    suspend fun runPollLoop() {
        while (true) {
            // The delay comes first, so the first automatic check runs six hours after the loop
            // starts.
            delay(POLL_INTERVAL_MS)
            val s = state.value
            // Skips the cycle while a check, download or install is running, while a downloaded
            // installer waits, or when a native updater is loaded.
            if (s is UpdaterState.Checking || s is UpdaterState.Downloading || s is UpdaterState.Downloaded ||
                s is UpdaterState.Installing || sparkleLoaded()) continue
            check()
            // Downloads only if check left the state Available; otherwise downloadInBackground
            // returns with no change.
            downloadInBackground()
        }
    }

    /**
     * A missing or unreadable file gives null, which means nothing is skipped.
     */
    private fun skippedVersion(): String? = runCatching { skipFile.readText().trim() }.getOrNull()

    private suspend fun fetchLatest(): UpdaterState.Available? {
        // HTTP, JSON and missing-field errors propagate to the attempt in checkForUpdate and
        // become CheckFailed.
        val manifest = manifestJson.decodeFromString<Manifest>(get(config.manifestUrl, BodyHandlers.ofString()))
        require(manifest.tag.startsWith(config.tagPrefix)) { "unexpected tag ${manifest.tag}" }
        // For example, prefix "v" and tag "v1.4.0" give the version "1.4.0".
        val version = manifest.tag.removePrefix(config.tagPrefix)
        require(versionPattern.matches(version)) { "unexpected version $version" }
        // Equal or older versions give null, which checkForUpdate maps to UpToDate.
        if (compareVersions(version, runningVersion()) <= 0) return null
        return UpdaterState.Available(version, config.releasesUrl, manifest.assets, assetsHydrated = true)
    }

    /** Downloads [asset] and its signature and checks it; on failure sets the failure state, gives null. */
    private suspend fun fetchVerified(version: String, releaseUrl: String, asset: String): File? {
        // Set before downloading so the poll loop skips its cycles in the meantime.
        mutableState.value = UpdaterState.Downloading(version)
        // Only the name part of asset is used, so the file always lands directly inside the
        // version's directory.
        val file = File(File(tempDir, version), File(asset).name)
        // A download error deletes the file and gives null. The signature is fetched every time,
        // even when the installer file already exists.
        val sig = attempt({ file.delete(); mutableState.value = UpdaterState.DownloadFailed("Download failed: $it", releaseUrl); null }) {
            // A file left by an earlier download is verified below like a new one.
            if (!file.isFile) {
                // Creates the version's directory under tempDir when it is first needed.
                file.parentFile.mkdirs()
                get("${config.artifactBaseUrl}$version/$asset", BodyHandlers.ofFile(file.toPath()))
            }
            get("${config.sigUrlBase}$version/$asset.asc", BodyHandlers.ofByteArray())
        } ?: return null
        // A failed check deletes the file, so the next attempt downloads it again.
        return attempt({ file.delete(); mutableState.value = UpdaterState.VerifyFailed("Signature check failed: $it", releaseUrl); null }) {
            withContext(Dispatchers.IO) { verify(file, sig) }
            file
        }
    }

    /**
     * The blocking send runs on the IO dispatcher; any status other than 200 becomes an
     * IOException.
     */
    private suspend fun <T> get(url: String, handler: HttpResponse.BodyHandler<T>): T = withContext(Dispatchers.IO) {
        // Each request may take up to 60 s and carries the configured User-Agent.
        val request = HttpRequest.newBuilder(URI(url)).timeout(Duration.ofSeconds(60)).header("User-Agent", config.userAgent).build()
        val response = client.send(request, handler)
        if (response.statusCode() != 200) throw IOException("HTTP ${response.statusCode()} for $url")
        response.body()
    }

    private fun verify(file: File, armouredSig: ByteArray) {
        fun refuse(reason: String): Nothing = throw GeneralSecurityException(reason)
        // The key ring is read from the class path, not fetched over the network.
        val keyStream = Updater::class.java.classLoader.getResourceAsStream(config.pubkeyResourceName)
            ?: refuse("public key ${config.pubkeyResourceName} is missing")
        val keys = keyStream.use { PGPPublicKeyRingCollection(PGPUtil.getDecoderStream(it), BcKeyFingerprintCalculator()) }
        val objects = BcPGPObjectFactory(PGPUtil.getDecoderStream(armouredSig.inputStream()))
        // Reads the armoured data object by object and takes the first signature of the first
        // signature list.
        val sig = generateSequence { objects.nextObject() }.filterIsInstance<PGPSignatureList>().firstOrNull()?.firstOrNull()
            ?: refuse("no signature")
        // The signature's key ID must appear in the bundled key rings.
        val ring = keys.getPublicKeyRing(sig.keyID) ?: refuse("signed by an unknown key")
        val key = ring.getPublicKey(sig.keyID)
        // Either the signing key or the ring's primary key must match the pinned fingerprint; both
        // are compared as upper-case hex.
        if (listOf(key, ring.publicKey).none { Hex.toHexString(it.fingerprint).uppercase() == config.pinnedFingerprint.uppercase() }) {
            refuse("signing key is not the pinned key")
        }
        sig.init(BcPGPContentVerifierBuilderProvider(), key)
        file.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            var n: Int
            // Feeds the file to the signature in 64 KiB chunks until read returns -1.
            while (input.read(buf).also { n = it } >= 0) sig.update(buf, 0, n)
        }
        // Every refusal throws GeneralSecurityException, which the attempt in fetchVerified turns
        // into VerifyFailed.
        if (!sig.verify()) refuse("bad signature")
    }

    private fun launchInstaller(file: File) {
        val os = System.getProperty("os.name").orEmpty().lowercase()
        val path = file.absolutePath
        val command = when {
            // Windows runs an .msi through msiexec /i and runs any other file directly. macOS
            // opens the file. Other systems install .rpm files with dnf and everything else with
            // apt-get, both through pkexec.
            os.startsWith("windows") -> if (file.name.endsWith(".msi")) listOf("msiexec", "/i", path) else listOf(path)
            os.startsWith("mac") -> listOf("open", path)
            file.name.endsWith(".rpm") -> listOf("pkexec", "dnf", "install", "-y", path)
            else -> listOf("pkexec", "apt-get", "install", "-y", path)
        }
        config.appDirOverride.mkdirs()
        log.info("Starting installer: {}", command)
        // Installer output, with errors merged in, is appended to a log file in the app directory.
        val process = ProcessBuilder(command).redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.appendTo(File(config.appDirOverride, "${config.logFilePrefix}install.log"))).start()
        // On Windows the installer replaces the running app, so it is left running as the app exits.
        if (os.startsWith("windows")) return
        // On every other system this blocks until the installer exits.
        val code = process.waitFor()
        // A nonzero exit names the first three words of the command, for example "pkexec apt-get
        // install exited with 1".
        if (code != 0) throw IOException("${command.take(3).joinToString(" ")} exited with $code")
    }
}

/** Runs [block]; any failure but cancellation is logged and turned into [fail]'s result. */
private inline fun <T> attempt(fail: (String) -> T, block: () -> T): T = try {
    block()
} catch (e: CancellationException) {
    // Cancellation is rethrown so that cancelling the coroutine still stops the caller.
    throw e
} catch (e: Exception) {
    log.warn("Updater: {}", e.toString())
    // The exception's message, or its toString when it has none, is passed to fail.
    fail(e.message ?: e.toString())
}
