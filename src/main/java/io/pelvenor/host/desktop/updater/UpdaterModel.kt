/*
 * Data types for the updater: the configuration it is built from, the states it publishes, and the
 * choice of installer suffix for this machine. The nested Failure interface groups
 * NoInstallerForOs and the four *Failed states, each with a message and a release link.
 * selectArtifactSuffix maps os.name and os.arch to a file suffix, and selectReleaseAsset picks the
 * first manifest asset that ends with it.
 */
package io.pelvenor.host.desktop.updater

import java.io.File

/** Endpoints, pinned signing key and local paths of one updater. */
data class UpdaterConfig(
    val manifestUrl: String,
    val tagPrefix: String,
    val artifactBaseUrl: String,
    val sigUrlBase: String,
    val releasesUrl: String,
    val userAgent: String,
    val pubkeyResourceName: String,
    val pinnedFingerprint: String,
    val aptSourceList: String,
    val yumRepoFile: String,
    val sparkleAppcastUrl: String,
    val appDirOverride: File,
    val tempDirPrefix: String,
    val logFilePrefix: String,
)

sealed class UpdaterState {
    /** A state the banner shows as a message with a link to the release page. */
    sealed interface Failure {
        val message: String
        val releaseUrl: String
    }

    data object Idle : UpdaterState()
    data object Checking : UpdaterState()
    data object UpToDate : UpdaterState()
    data class Available(
        val latestVersion: String,
        val releaseUrl: String,
        val assets: List<String>,
        val assetsHydrated: Boolean,
    ) : UpdaterState()
    data class Downloading(val version: String) : UpdaterState()
    /**
     * Updater sets Downloaded only after the file has passed the signature check.
     */
    data class Downloaded(val version: String, val releaseUrl: String, val file: File) : UpdaterState()
    data class Installing(val version: String) : UpdaterState()
    /**
     * Its message is built from the version instead of being passed in.
     */
    data class NoInstallerForOs(val version: String, override val releaseUrl: String) : UpdaterState(), Failure {
        override val message get() = "Version $version has no installer for this system"
    }
    data class CheckFailed(override val message: String, override val releaseUrl: String) : UpdaterState(), Failure
    data class DownloadFailed(override val message: String, override val releaseUrl: String) : UpdaterState(), Failure
    data class VerifyFailed(override val message: String, override val releaseUrl: String) : UpdaterState(), Failure
    data class LaunchFailed(override val message: String, override val releaseUrl: String) : UpdaterState(), Failure
}

sealed class ArtifactChoice {
    data class Available(val suffix: String) : ArtifactChoice()
    data object Unsupported : ArtifactChoice()
}

/** The installer suffix for this OS and CPU, from `os.name` and `os.arch`. */
fun selectArtifactSuffix(): ArtifactChoice {
    val os = System.getProperty("os.name").orEmpty().lowercase()
    val arch = System.getProperty("os.arch").orEmpty().lowercase()
    return when {
        // Linux accepts two names for each CPU family, so both amd64 and x86_64 select the amd64
        // .deb.
        os.startsWith("linux") && arch in setOf("amd64", "x86_64") -> ArtifactChoice.Available("_amd64.deb")
        os.startsWith("linux") && arch in setOf("aarch64", "arm64") -> ArtifactChoice.Available("_arm64.deb")
        // macOS and Windows ignore the CPU; a Linux CPU that is not listed, or any other system,
        // gives Unsupported.
        os.startsWith("mac") -> ArtifactChoice.Available(".dmg")
        os.startsWith("windows") -> ArtifactChoice.Available(".msi")
        else -> ArtifactChoice.Unsupported
    }
}

/**
 * The first match in manifest order wins, and the result is null when nothing matches. For
 * example, suffix ".msi" over ["a.dmg", "a.msi"] gives "a.msi".
 */
fun selectReleaseAsset(assets: List<String>, choice: ArtifactChoice.Available): String? =
    assets.firstOrNull { it.endsWith(choice.suffix) }
