package io.pelvenor.host

import kotlinx.serialization.Serializable

/** Which backend the desk page talks to: "cloud" normally, "outage" while the backend is unreachable. */
@Serializable
data class BackendConfig(val mode: String, val apiOrigin: String)
