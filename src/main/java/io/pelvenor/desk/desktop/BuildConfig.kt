package io.pelvenor.desk.desktop

/**
 * Build-time inputs for the desk desktop host.
 */
object BuildConfig {
    /** The deployed desk web URL. */
    const val DESK_URL: String = "https://desk.app.example"

    /** The API origin. */
    const val API_ORIGIN: String = "https://api.app.example"

    /** This host's version. */
    const val VERSION: String = "1.0.6"

    /** WinSparkle ed25519 public key; placeholder here. */
    const val WINSPARKLE_ED_PUBLIC_KEY: String = "WINSPARKLE_PUBLIC_ED_KEY_PLACEHOLDER"
}
