package io.pelvenor.host.desktop

import kotlinx.serialization.Serializable

/** A printer found by discovery; USB candidates carry their vendor and product ids. */
@Serializable
data class DiscoveredCandidate(
    val kind: String,
    val id: String,
    val label: String,
    val vendorId: Short = 0,
    val productId: Short = 0,
)
