/*
 * Eleven parse-stage labels whose declaration order fixes their ordinals.
 */
package app.subscription;

public enum ParseField {
    ENVELOPE,
    UNKNOWN_KEY,
    SIGNATURE,
    FIELDS,
    KIND,
    DATE,
    EXPIRED,
    ENTRIES,
    NO_ENTRY,
    SEALED,
    PLAINTEXT;
}
