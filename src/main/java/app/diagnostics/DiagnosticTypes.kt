/*
 * Written from their callers (DiagnosticEvent, DiagnosticsManager, PendingEntry, ImportDiagnostics):
 * the kinds a diagnostic event carries. DiagnosticEvent names them ErrorCode, Stage and NetworkType,
 * the manager DiagnosticKind, DiagnosticReason and ExitReason (the details, DnsFailure and
 * EventDetails there, are dns.LongList's diagnostics form). Only the
 * constants the code names are here. Their wire names are not in the code and stay empty.
 */
package app.diagnostics

// The error code of an event; code keys the manager's repeat filter
enum class ScanFrame(val wireName: String) {
    INVALID_PROFILE(""),
    TLS_FAILED(""),
    IMPORT_TIMEOUT(""),
    NETWORK_TIMEOUT(""),
    DNS_FAILED(""),
    ;

    val code: Int get() = ordinal
}

// The stage an event happened in
enum class Protocol(val wireName: String) {
    IMPORT(""),
    ;

    val code: Int get() = ordinal
}

// The network an event happened on
enum class CaptureState(val wireName: String) {
    UNKNOWN(""),
}

// The error domain of an event's details (ImportDiagnostics reports ErrorDomain.IMPORT)
enum class ErrorDomain(val wireName: String) {
    IMPORT(""),
}
