/*
 * Validates values that arrive from the desk page. Navigation targets are compared with the
 * allowed origin, printer candidates are checked by kind, and base64 print payloads are decoded
 * under a size cap. Each check returns a result instead of throwing, so callers branch on the
 * outcome.
 */
package io.pelvenor.host.desktop

import java.net.URI
import java.util.Base64

/** Largest print payload accepted from the page, decoded. */
const val MAX_PAYLOAD_BYTES = 1 shl 20

/**
 * True when [urlStr]'s scheme://host[:port] differs from [allowedOrigin], or when it cannot be
 * parsed.
 */
fun isForeignOriginNavigation(urlStr: String, allowedOrigin: String): Boolean {
    val uri = runCatching { URI(urlStr) }.getOrNull() ?: return true
    val scheme = uri.scheme ?: return true
    val host = uri.host ?: return true
    val origin = scheme.lowercase() + "://" + host.lowercase() + if (uri.port >= 0) ":${uri.port}" else ""
    return origin != allowedOrigin.trimEnd('/').lowercase()
}

sealed class CandidateCheckResult {
    data class Ok(val kind: String, val id: String, val label: String) : CandidateCheckResult()
    object InvalidKind : CandidateCheckResult()
    object InvalidId : CandidateCheckResult()
    object InvalidHost : CandidateCheckResult()
    object InvalidPort : CandidateCheckResult()
}

private val hostPattern = Regex("^[A-Za-z0-9]([A-Za-z0-9.-]{0,251}[A-Za-z0-9])?$")
private val usbIdPattern = Regex("^usb:[0-9A-Fa-f]{4}:[0-9A-Fa-f]{4}$")

/** Checks a printer candidate: "tcp" with id `host:port`, or "usb" with id `usb:VVVV:PPPP`. */
fun validateCandidate(kind: String, id: String, label: String): CandidateCheckResult = when (kind) {
    "tcp" -> {
        val colon = id.lastIndexOf(':')
        // The port is parsed first but consulted only after the id and host pass. So ":9100" is
        // InvalidId, "[::1]:9100" is InvalidHost, and "printer.local:9100" is Ok.
        val port = id.substring(colon + 1).toIntOrNull()
        when {
            colon <= 0 -> CandidateCheckResult.InvalidId
            !hostPattern.matches(id.substring(0, colon)) -> CandidateCheckResult.InvalidHost
            port == null || port !in 1..65535 -> CandidateCheckResult.InvalidPort
            else -> CandidateCheckResult.Ok(kind, id, label)
        }
    }
    "usb" -> if (usbIdPattern.matches(id)) CandidateCheckResult.Ok(kind, id, label) else CandidateCheckResult.InvalidId
    else -> CandidateCheckResult.InvalidKind
}

sealed class PayloadCheckResult {
    class Ok(val decodedBytes: ByteArray) : PayloadCheckResult()
    object TooLarge : PayloadCheckResult()
    object Invalid : PayloadCheckResult()
}

/** Decodes a base64 print payload: empty or malformed is Invalid, over [MAX_PAYLOAD_BYTES] TooLarge. */
fun validatePayload(b64: String): PayloadCheckResult {
    // The largest allowed payload, 1048576 bytes, encodes to (349525 + 1) × 4 = 1398104
    // characters. Longer strings are rejected without decoding.
    if (b64.length > (MAX_PAYLOAD_BYTES / 3 + 1) * 4) return PayloadCheckResult.TooLarge
    val bytes = runCatching { Base64.getDecoder().decode(b64) }.getOrNull()
    return when {
        // The basic decoder rejects line breaks and other non-alphabet characters, and an empty
        // string decodes to no bytes. Both cases are Invalid.
        bytes == null || bytes.isEmpty() -> PayloadCheckResult.Invalid
        bytes.size > MAX_PAYLOAD_BYTES -> PayloadCheckResult.TooLarge
        else -> PayloadCheckResult.Ok(bytes)
    }
}
