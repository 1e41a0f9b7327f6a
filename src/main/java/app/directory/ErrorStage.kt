/*
 * The check of a backend directory envelope that failed (Directory.verify): the envelope's shape,
 * an unknown signing key, the signature, the signed fields, the schema or serial, the dates, the
 * origins, a serial not newer than the stored one, or an expired directory.
 */
package app.directory

enum class ErrorStage {
    ENVELOPE,
    UNKNOWN_KEY,
    SIGNATURE,
    FIELDS,
    SCHEMA,
    DATE,
    ORIGINS,
    ROLLBACK,
    EXPIRED,
}

/** Thrown by Directory.fail with the stage that rejected the envelope. */
class DirectoryException(val stage: ErrorStage) : Exception(stage.name)

/** A verified backend directory: its serial, issue and expiry time (epoch ms) and its API origins. */
class SignedDirectory(val serial: Int, val issuedAt: Long, val expiresAt: Long, val origins: List<String>)
