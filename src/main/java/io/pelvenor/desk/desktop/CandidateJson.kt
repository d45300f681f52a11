package io.pelvenor.desk.desktop

import kotlinx.serialization.Serializable

/** One candidate, with its kind, id and display label. */
@Serializable private data class CandidateJson(val kind: String, val id: String, val label: String)
