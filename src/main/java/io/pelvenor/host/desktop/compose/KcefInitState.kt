package io.pelvenor.host.desktop.compose

/** Where the browser engine's start stands. */
sealed class KcefInitState {
    /**
     * This is sent repeatedly while the engine downloads; Ready is the end state.
     */
    data class Downloading(val percent: Float) : KcefInitState()
    object Initializing : KcefInitState()
    data class Failed(val message: String) : KcefInitState()
    object Ready : KcefInitState()
}
