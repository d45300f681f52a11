/*
 * Drives desktop self-update. It picks the release asset matching this platform from an Available
 * state, asks the Updater to download and install it, and shuts the app down unless the Updater's
 * state afterwards is a failure. It also builds the updater configuration and starts the native
 * backends, WinSparkle on Windows and Sparkle on macOS, before entering the Updater's poll loop.
 */
package io.pelvenor.desk.desktop

import io.pelvenor.host.desktop.AppShutdown
import io.pelvenor.host.desktop.appDir
import io.pelvenor.host.desktop.updater.ArtifactChoice
import io.pelvenor.host.desktop.updater.SparkleBridge
import io.pelvenor.host.desktop.updater.Updater
import io.pelvenor.host.desktop.updater.UpdaterConfig
import io.pelvenor.host.desktop.updater.UpdaterState
import io.pelvenor.host.desktop.updater.WinSparkleBridge
import io.pelvenor.host.desktop.updater.selectArtifactSuffix
import io.pelvenor.host.desktop.updater.selectReleaseAsset

import org.slf4j.Logger
import org.slf4j.LoggerFactory

private val log: Logger = LoggerFactory.getLogger("io.pelvenor.desk.desktop.UpdaterFlow")

/**
 * Same flow as downloadAvailableAndMaybeExit, except that with no matching asset it returns
 * without notifying the updater, leaving its state unchanged.
 */
suspend fun downloadHydratedAndMaybeExit(
    updater: Updater,
    hydrated: UpdaterState.Available,
    dispose: () -> Unit,
    exitApplication: () -> Unit,
) {
    // An Unsupported platform choice maps straight to a null asset, which skips the download.
    val choice = selectArtifactSuffix()
    val asset = when (choice) {
        is ArtifactChoice.Available -> selectReleaseAsset(hydrated.assets, choice)
        is ArtifactChoice.Unsupported -> null
    }
    if (asset != null) {
        updater.downloadAndInstall(
            latestVersion = hydrated.latestVersion,
            releaseUrl = hydrated.releaseUrl,
            asset = asset,
        )
    } else {
        return
    }
    // Read after downloadAndInstall completes. The app exits for any state except the three
    // failure states; for example, VerifyFailed returns here and the app keeps running.
    val postState = updater.state.value
    if (postState !is UpdaterState.DownloadFailed &&
        postState !is UpdaterState.VerifyFailed &&
        postState !is UpdaterState.LaunchFailed
    ) {
        // Shutdown is flagged before dispose and exit, the same order the window close handler
        // uses.
        AppShutdown.begun.set(true)
        dispose()
        exitApplication()
    }
}

suspend fun downloadAvailableAndMaybeExit(
    updater: Updater,
    available: UpdaterState.Available,
    dispose: () -> Unit,
    exitApplication: () -> Unit,
) {
    val choice = selectArtifactSuffix()
    val asset = when (choice) {
        is ArtifactChoice.Available -> selectReleaseAsset(available.assets, choice)
        is ArtifactChoice.Unsupported -> null
    }
    // Without a matching installer for this OS, let the updater report it.
    if (asset != null) {
        updater.downloadAndInstall(
            latestVersion = available.latestVersion,
            releaseUrl = available.releaseUrl,
            asset = asset,
        )
    } else {
        // Hands the version and release URL to the updater instead of downloading anything.
        updater.notifyNoInstallerForOs(available.latestVersion, available.releaseUrl)
        return
    }
    val postState = updater.state.value
    if (postState !is UpdaterState.DownloadFailed &&
        postState !is UpdaterState.VerifyFailed &&
        postState !is UpdaterState.LaunchFailed
    ) {
        AppShutdown.begun.set(true)
        dispose()
        exitApplication()
    }
}

/**
 * Endpoints, signing key fingerprint and Linux package repo paths are fixed here; only the user
 * agent version and appDirOverride vary, taken from BuildConfig and appDir.
 */
fun buildDeskUpdaterConfig(): UpdaterConfig = UpdaterConfig(
    manifestUrl = "https://downloads.vendor.example/desk/latest/manifest.json",
    tagPrefix = "desktop-desk-v",
    artifactBaseUrl = "https://downloads.vendor.example/desk/v",
    sigUrlBase = "https://downloads.vendor.example/desk/v",
    releasesUrl = "https://github.com/example-org/example-repo/releases?q=desktop-desk",
    userAgent = "pelvenor-desk/${BuildConfig.VERSION}",
    pubkeyResourceName = "PUBLIC_GPG.asc",
    pinnedFingerprint = "C2EF70E978210056C5C82F42E588CB268697F7C3",
    aptSourceList = "/etc/apt/sources.list.d/pelvenor-desk.list",
    yumRepoFile = "/etc/yum.repos.d/pelvenor-desk.repo",
    sparkleAppcastUrl = "https://downloads.vendor.example/desk/windows/appcast.xml",
    appDirOverride = appDir,
    tempDirPrefix = "pelvenor-desk-update-",
    logFilePrefix = "pelvenor-desk-",
)

/**
 * Each native backend is initialized only on its own OS and only after its library reports loaded.
 * runPollLoop is reached last, on every platform.
 */
suspend fun initUpdaterBackends(updater: Updater, deskUpdaterConfig: UpdaterConfig) {
    if (isWindows()) {
        WinSparkleBridge.ensureLoaded(isWindows = isWindows())
        if (WinSparkleBridge.loaded) {
            WinSparkleBridge.init(
                config = deskUpdaterConfig,
                edPublicKeyHex = BuildConfig.WINSPARKLE_ED_PUBLIC_KEY,
                bundleVersion = BuildConfig.VERSION,
                windowTitle = "Pelvenor Desk",
                companyName = "Pelvenor",
            )
        }
    }
    if (isMacOs()) {
        SparkleBridge.ensureLoaded(isMacOs = isMacOs())
        if (SparkleBridge.loaded) {
            try {
                SparkleBridge.startUpdater()
            } catch (t: Throwable) {
                log.error(
                    "SparkleBridge.startUpdater() failed; forcing polling updater fallback",
                    t,
                )
                // If Sparkle fails to start, the updater is told Sparkle is not loaded, so the
                // polling updater takes over, as the log message states.
                updater.setSparkleLoadedFn { false }
            }
        }
    }
    updater.runPollLoop()
}
