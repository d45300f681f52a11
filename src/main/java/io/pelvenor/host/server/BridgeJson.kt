package io.pelvenor.host.server

import kotlinx.serialization.json.Json

/** The Json used for bridge payloads and prefs; unknown keys from the page are ignored. */
val bridgeJson: Json = Json { ignoreUnknownKeys = true }
