/*
 * Builds the JavaScript strings the host runs in the desk page. buildInstallSnippet defines
 * window.pelvenorNative. Its methods send plain "name:args" request strings, one response each,
 * and reject with an Error carrying only the failure message. The other builders update that
 * object's fields and fire "pelvenor:"-prefixed CustomEvents whose detail is the same JSON.
 */
package io.pelvenor.host.desktop

import io.pelvenor.host.BackendConfig
import io.pelvenor.host.server.bridgeJson
import kotlinx.serialization.json.JsonPrimitive

// Scripts sent to the desk page. Every value is JSON-encoded; candidateJson, statusJson and the
// discovered list arrive as JSON text already.

private fun str(value: String?): String = JsonPrimitive(value).toString()

/**
 * The event name is encoded into a JS string literal, while detailJson is inserted unchanged.
 */
private fun dispatch(event: String, detailJson: String): String =
    "window.dispatchEvent(new CustomEvent(${str("pelvenor:$event")}, { detail: $detailJson }));"

/**
 * Installs `window.pelvenorNative`: the backend config, the printer label, the bound candidate,
 * its status, and promise calls that go to the host through `window.__pelvenorNativeQuery`.
 */
fun buildInstallSnippet(config: BackendConfig, printerLabel: String, candidateJson: String, statusJson: String): String = """
(function () {
  function query(request) {
    return new Promise(function (resolve, reject) {
      window.__pelvenorNativeQuery({
        request: request,
        persistent: false,
        onSuccess: resolve,
        onFailure: function (code, message) { reject(new Error(message)); }
      });
    });
  }
  window.pelvenorNative = {
    config: ${bridgeJson.encodeToString(BackendConfig.serializer(), config)},
    printerLabel: ${str(printerLabel)},
    candidate: $candidateJson,
    status: $statusJson,
    persistPrinter: function (candidate) { return query('persistPrinter:' + JSON.stringify(candidate)); },
    clearPrinter: function () { return query('clearPrinter'); },
    tcpPrint: function (jobId, base64) { return query('tcpPrint:' + jobId + ':' + base64); },
    startMdnsDiscovery: function () { return query('startMdnsDiscovery'); },
    stopMdnsDiscovery: function () { return query('stopMdnsDiscovery'); }
  };
})();
""".trimIndent()

/** Updates the printer fields of `window.pelvenorNative` and sends `pelvenor:printer`. */
fun buildPrinterSnapshotUpdate(printerLabel: String, candidateJson: String, statusJson: String): String {
    // detail appears twice in the script, once assigned to s and once as the event detail, so the
    // fields and the event get separate copies. The fields are set only when window.pelvenorNative
    // exists; the event fires either way.
    val detail = """{"printerLabel":${str(printerLabel)},"candidate":$candidateJson,"status":$statusJson}"""
    return "if (window.pelvenorNative) { var s = $detail; window.pelvenorNative.printerLabel = s.printerLabel; " +
        "window.pelvenorNative.candidate = s.candidate; window.pelvenorNative.status = s.status; } " +
        dispatch("printer", detail)
}

fun buildDiscoveredDispatch(candidatesJson: String): String = dispatch("discovered", candidatesJson)

fun buildBackendChangedDispatch(config: BackendConfig): String {
    val json = bridgeJson.encodeToString(BackendConfig.serializer(), config)
    // The config is replaced only if the object was installed, but backend-changed is dispatched
    // regardless.
    return "if (window.pelvenorNative) { window.pelvenorNative.config = $json; } " + dispatch("backend-changed", json)
}

fun buildPrintReadyDispatch(jobId: String, sizeBytes: Int, ts: String): String =
    dispatch("print-ready", """{"jobId":${str(jobId)},"sizeBytes":$sizeBytes,"ts":${str(ts)}}""")

/**
 * A null reason becomes JSON null in the detail.
 */
fun buildPrintResultDispatch(jobId: String, ok: Boolean, reason: String?, ts: String): String =
    dispatch("print-result", """{"jobId":${str(jobId)},"ok":$ok,"reason":${str(reason)},"ts":${str(ts)}}""")
