/*
 * Fifteen error constants with no fields, distinguished only by name and ordinal.
 */
package app.rescue;

public enum EnvelopeError {
    SIZE,
    ENVELOPE,
    UNKNOWN_KEY,
    SIGNATURE,
    FIELDS,
    VERSION,
    KIND,
    DATE,
    EXPIRED,
    SEALED,
    ENTRY,
    NOT_FOUND,
    PLAINTEXT,
    ROLLBACK,
    ALREADY_APPLIED
}
