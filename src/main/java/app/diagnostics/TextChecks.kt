/*
 * Written from its callers (AndroidDiagnosticCredential, DiagnosticMetadata, DiagnosticEvent): the
 * extension forms of DiagnosticsCodec's checks. A value passes when it is not empty, fits in
 * maxBytes of UTF-8 and the pattern matches all of it; a UUID is the lowercase 8-4-4-4-12 form.
 */
package app.diagnostics

internal fun String.matchesPattern(pattern: Regex, maxBytes: Int): Boolean =
    isNotEmpty() && toByteArray(Charsets.UTF_8).size <= maxBytes && pattern.find(this)?.value == this

internal fun String.isUuid(): Boolean =
    matchesPattern(Regex("^(?:[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12})$"), 36)
