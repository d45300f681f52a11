/*
 * Runs Updater against a StubServer that serves a temp site. publish writes a manifest, an
 * artifact and an armored detached OpenPGP signature made with an Ed25519 key generated for each
 * test instance. The public key is written onto the test classpath and pinned by its fingerprint
 * in the config. launcher is replaced so installing only records the file. The tests cover version
 * comparison, signature and key checks, skipped versions, and choosing the artifact by OS and
 * architecture.
 */
package io.pelvenor.host.desktop.updater

import io.pelvenor.stubs.StubServer
import java.io.File
import java.nio.file.Files
import java.security.SecureRandom
import java.util.Date
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.bouncycastle.bcpg.ArmoredOutputStream
import org.bouncycastle.bcpg.HashAlgorithmTags
import org.bouncycastle.bcpg.PublicKeyAlgorithmTags
import org.bouncycastle.bcpg.PublicKeyPacket
import org.bouncycastle.crypto.generators.Ed25519KeyPairGenerator
import org.bouncycastle.crypto.params.Ed25519KeyGenerationParameters
import org.bouncycastle.openpgp.PGPSignature
import org.bouncycastle.openpgp.PGPSignatureGenerator
import org.bouncycastle.openpgp.operator.bc.BcPGPContentSignerBuilder
import org.bouncycastle.openpgp.operator.bc.BcPGPKeyPair
import org.bouncycastle.util.encoders.Hex

class UpdaterTest {
    /**
     * Each test method gets its own instance, so each test also gets a fresh site directory,
     * server and key.
     */
    private val site = Files.createTempDirectory("updater-site").toFile()
    private val server = StubServer(site).start()
    /**
     * A version-4 key packet, so its fingerprint is the 20-byte v4 form, shown as 40 hex digits
     * below.
     */
    private val keys = BcPGPKeyPair(
        PublicKeyPacket.VERSION_4,
        PublicKeyAlgorithmTags.EDDSA_LEGACY,
        Ed25519KeyPairGenerator().apply { init(Ed25519KeyGenerationParameters(SecureRandom())) }.generateKeyPair(),
        Date(),
    )
    private val fingerprint = Hex.toHexString(keys.publicKey.fingerprint).uppercase()

    // The test's own key, put on the test classpath under its own name.
    private val keyFile = File(File(UpdaterTest::class.java.protectionDomain.codeSource.location.toURI()), "updater-test-${System.nanoTime()}.asc")
        .apply { outputStream().use { o -> ArmoredOutputStream(o).use { keys.publicKey.encode(it) } } }
    /**
     * sigUrlBase must line up with the sig/v<version>/<asset>.asc path that publish writes, and
     * artifactBaseUrl with v<version>/<asset>.
     */
    private val config = UpdaterConfig(
        manifestUrl = "${server.origin}/manifest.json", tagPrefix = "desk-v",
        artifactBaseUrl = "${server.origin}/v", sigUrlBase = "${server.origin}/sig/v",
        releasesUrl = "${server.origin}/releases", userAgent = "updater-test",
        pubkeyResourceName = keyFile.name, pinnedFingerprint = fingerprint,
        aptSourceList = "", yumRepoFile = "", sparkleAppcastUrl = "",
        appDirOverride = Files.createTempDirectory("updater-app").toFile(),
        tempDirPrefix = "updater-test-", logFilePrefix = "updater-test-",
    )
    /**
     * The suffix comes from the machine running the tests, for example "desk_1.0.10_amd64.deb" on
     * Linux amd64; the cast fails on an unsupported platform. The same name is reused when
     * publishing 1.0.11.
     */
    private val asset = "desk_1.0.10" + (selectArtifactSuffix() as ArtifactChoice.Available).suffix
    private val installed = mutableListOf<File>()

    @AfterTest
    fun tearDown() {
        server.stop()
        keyFile.delete()
        site.deleteRecursively()
    }

    /** Publishes [bytes] as [asset] of [version], with a signature made over [signed]. */
    private fun publish(version: String, bytes: ByteArray = "installer $version".toByteArray(), signed: ByteArray = bytes) {
        // The tag is tagPrefix plus the version, and the manifest lists only this one asset.
        File(site, "manifest.json").writeText("""{"tag":"desk-v$version","assets":["$asset"]}""")
        File(site, "v$version/$asset").apply { parentFile.mkdirs(); writeBytes(bytes) }
        // The signature covers signed, which defaults to bytes; passing different content yields a
        // signature that does not match the artifact.
        val gen = PGPSignatureGenerator(BcPGPContentSignerBuilder(keys.publicKey.algorithm, HashAlgorithmTags.SHA256), keys.publicKey)
        gen.init(PGPSignature.BINARY_DOCUMENT, keys.privateKey)
        gen.update(signed)
        File(site, "sig/v$version/$asset.asc").apply { parentFile.mkdirs() }
            .outputStream().use { o -> ArmoredOutputStream(o).use { gen.generate().encode(it) } }
    }

    /**
     * Fixes the running version and replaces launcher, so installs append to installed instead of
     * running anything.
     */
    private fun updater(running: String = "1.0.9", cfg: UpdaterConfig = config) =
        Updater(cfg).apply { setRunningVersionFn { running }; launcher = { installed += it } }

    /**
     * Skips check() and calls downloadAndInstall directly on a fresh updater, returning the state
     * it ends in.
     */
    private suspend fun install(version: String, cfg: UpdaterConfig = config) =
        updater(cfg = cfg).apply { downloadAndInstall(version, config.releasesUrl, asset) }.state.value

    @Test
    fun `offers a numerically newer tag and not the running one`() = runBlocking<Unit> {
        publish("1.0.10")
        val u = updater("1.0.9").apply { check() }
        // 1.0.10 is newer than 1.0.9 because 10 > 9 compared as numbers, although "1" sorts before
        // "9" as text.
        assertEquals(UpdaterState.Available("1.0.10", config.releasesUrl, listOf(asset), true), u.state.value)
        // A running version equal to the tag is UpToDate.
        assertEquals(UpdaterState.UpToDate, updater("1.0.10").apply { check() }.state.value)
    }

    @Test
    fun `signed download reaches the install step`() = runBlocking<Unit> {
        publish("1.0.10")
        // Downloading after check leaves the state Downloaded; the install call afterwards ends in
        // Installing and passes the file to launcher.
        val u = updater().apply { check(); downloadInBackground() }
        assertIs<UpdaterState.Downloaded>(u.state.value)
        u.downloadAndInstall("1.0.10", config.releasesUrl, asset)
        assertEquals(UpdaterState.Installing("1.0.10"), u.state.value)
        assertEquals("installer 1.0.10", installed.single().readText())
    }

    @Test
    fun `tampered, foreign-key and missing downloads are refused`() = runBlocking<Unit> {
        // The artifact bytes differ from the signed content, so verification fails.
        publish("1.0.10", bytes = "tampered".toByteArray(), signed = "installer 1.0.10".toByteArray())
        assertIs<UpdaterState.VerifyFailed>(install("1.0.10"))
        publish("1.0.11")
        // A key other than the pinned one, and the vendor key that cannot be had here, are refused alike.
        assertIs<UpdaterState.VerifyFailed>(install("1.0.11", config.copy(pinnedFingerprint = "C2EF70E978210056C5C82F42E588CB268697F7C3")))
        assertIs<UpdaterState.VerifyFailed>(install("1.0.11", config.copy(pubkeyResourceName = "PUBLIC_GPG.asc")))
        File(site, "v1.0.11/$asset").delete()
        // With the artifact removed, the download itself fails, which gives DownloadFailed rather
        // than VerifyFailed.
        assertIs<UpdaterState.DownloadFailed>(install("1.0.11"))
        // None of the refused downloads reached launcher.
        assertTrue(installed.isEmpty())
    }

    @Test
    fun `skipped version is offered again only to the user`() = runBlocking<Unit> {
        publish("1.0.10")
        // The skip outlives this Updater instance, since a new one reports UpToDate for the same
        // tag.
        updater().apply { check(); skipVersion("1.0.10") }
        val next = updater().apply { check() }
        assertEquals(UpdaterState.UpToDate, next.state.value)
        // A check started with activeUser set ignores the skip and offers the version again.
        next.checkForUpdate(activeUser = true)
        assertIs<UpdaterState.Available>(next.state.value)
    }

    @Test
    fun `asset choice follows os and arch`() {
        // selectArtifactSuffix reads these properties, so the real values are restored in finally
        // for code that depends on them, such as the asset name above.
        val saved = System.getProperty("os.name") to System.getProperty("os.arch")
        fun choose(os: String, arch: String): ArtifactChoice {
            System.setProperty("os.name", os)
            System.setProperty("os.arch", arch)
            return selectArtifactSuffix()
        }
        try {
            assertEquals(ArtifactChoice.Available("_amd64.deb"), choose("Linux", "amd64"))
            // On Linux, aarch64 maps to the "_arm64.deb" suffix; Mac with aarch64 gives ".dmg",
            // and an os.name starting with "Windows" gives ".msi".
            assertEquals(ArtifactChoice.Available("_arm64.deb"), choose("Linux", "aarch64"))
            assertEquals(ArtifactChoice.Available(".dmg"), choose("Mac OS X", "aarch64"))
            assertEquals(ArtifactChoice.Available(".msi"), choose("Windows 11", "amd64"))
            assertEquals(ArtifactChoice.Unsupported, choose("SunOS", "sparc"))
        } finally {
            System.setProperty("os.name", saved.first)
            System.setProperty("os.arch", saved.second)
        }
        val assets = listOf("desk_1.0.10_amd64.deb", "desk_1.0.10_arm64.deb", "desk-1.0.10.dmg")
        // Picks the listed asset that carries the chosen suffix; when none does, as with ".msi"
        // here, the result is null.
        assertEquals("desk_1.0.10_arm64.deb", selectReleaseAsset(assets, ArtifactChoice.Available("_arm64.deb")))
        assertNull(selectReleaseAsset(assets, ArtifactChoice.Available(".msi")))
    }
}
