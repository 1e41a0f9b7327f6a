/*
 * Pairs a report's field map with static sets of the values a report may use: operations, error
 * codes, skip reasons, sources, providers, and the allowed top-level and per-attempt keys. All the
 * sets are built once, when the class initializes.
 */
package app.diagnostics;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

/** Known values and keys of a diagnostics report. */
public final class DiagnosticsReport {

    /**
     * Stored as passed; a LinkedHashMap iterates fields in insertion order.
     */
    public final LinkedHashMap fields;

    public static final Set ACTIONS = kotlin.collections.SetsKt.setOf(new String[]{"add", "refresh"});

    public static final Set ERROR_CODES = kotlin.collections.SetsKt.setOf(new String[]{"invalidURL", "transport", "tls", "httpStatus", "empty", "unrecognized", "oversized", "deadline", "attemptLimit", "redirectRejected", "fallbackProviderMismatch", "decryptionFailed", "encryptedResponseRequired", "unsupportedEncryption", "hwidRequired", "hwidLimitReached", "hwidInvalid", "subscriptionExpired", "subscriptionDisabled", "trafficLimitReached", "unsupportedConfiguration", "fullProfileUnavailable", "storageFailed", "hwidUnavailable"});

    public static final Set SKIP_REASONS = kotlin.collections.SetsKt.setOf(new String[]{"not-configured", "not-needed", "used", "forbidden-response", "not-eligible", "no-time", "budget-exhausted", "usable-primary", "provider-mismatch"});

    public static final LinkedHashSet KNOWN_REASONS;

    static {
        // KNOWN_REASONS combines ERROR_CODES with seven more outcome names. Static initializers
        // run in source order, so this block must stay below ERROR_CODES; moved above it, the
        // block would read null.
        LinkedHashSet reasons = (LinkedHashSet) kotlin.collections.SetsKt.plus(ERROR_CODES, (Iterable) kotlin.collections.SetsKt.setOf(new String[]{"primaryDeadline", "cancelled", "fallbackStarted", "ageDecrypted", "success", "held-usable", "non-json-compatible"}));
        KNOWN_REASONS = reasons;
    }

    /**
     * SOURCES and the sets after it are initialized after the static block, which does not read
     * them.
     */
    public static final Set SOURCES = kotlin.collections.SetsKt.setOf(new String[]{"dodo", "happ-json", "format", "other"});

    public static final Set PROVIDERS = kotlin.collections.SetsKt.setOf(new String[]{"primary", "backup"});

    /**
     * TOP_LEVEL_KEYS names the keys at report level, and ATTEMPT_KEYS names the keys of each entry
     * under "attempts".
     */
    public static final Set TOP_LEVEL_KEYS = kotlin.collections.SetsKt.setOf(new String[]{"schemaVersion", "operation", "reason", "attemptCount", "fallback", "totalMs", "attempts"});

    public static final Set ATTEMPT_KEYS = kotlin.collections.SetsKt.setOf(new String[]{"number", "source", "format", "outcome", "httpStatus", "transportCode", "elapsedMs"});

    public DiagnosticsReport(LinkedHashMap fields) {
        this.fields = fields;
    }
}
