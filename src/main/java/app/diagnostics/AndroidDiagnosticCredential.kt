/*
 * Holds an installation id and a token, and construction rejects an id that is not a UUID or a
 * token that does not match the 43-character pattern.
 */
package app.diagnostics

internal class AndroidDiagnosticCredential(
    val installationId: String,
    val token: String,
) {
    init {
        if (!installationId.isUuid() || !token.matchesPattern(tokenPattern, 43)) {
            throw InvalidInputException("diagnostics_credential")
        }
    }

    /**
     * Neither value appears in string output or logs.
     */
    override fun toString(): String = "AndroidDiagnosticCredential(redacted)"

    private companion object {
        val tokenPattern: Regex = Regex("^(?:[A-Za-z0-9_-]{43})$")
    }
}
