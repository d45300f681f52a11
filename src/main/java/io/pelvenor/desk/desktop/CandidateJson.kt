package io.pelvenor.desk.desktop

import kotlinx.serialization.Serializable

/** One candidate, with its kind, id and display label. */
@Serializable internal data class CandidateJson(val kind: String, val id: String, val label: String)
