/*
 * Bundles an ErrorCode sink, a LongList and the report being built. The static REASON_CODES table
 * maps fifteen reason names to the codes 1 to 15.
 */
package app.diagnostics;

import core.KeyValue;

import dns.LongList;

public final class DiagnosticsContext {

    public final ErrorCode sink;
    public final LongList clock;
    public final DiagnosticsReport report;

    /** Reason names mapped to their numeric codes. */
    public static final Object REASON_CODES;

    public DiagnosticsContext(ErrorCode sink, LongList clock, DiagnosticsReport report) {
        this.sink = sink;
        this.clock = clock;
        this.report = report;
    }

    static {
        // Codes follow the order of this list, not the order of DiagnosticsReport.ERROR_CODES.
        // Some error codes, such as "empty", "hwidInvalid" and "storageFailed", have no entry
        // here. Each code appears once, so every name maps back to a single number.
        var reasonCodes = kotlin.collections.y_2.U(new KeyValue[]{
                new KeyValue("invalidURL", 1),
                new KeyValue("transport", 2),
                new KeyValue("tls", 3),
                new KeyValue("httpStatus", 4),
                new KeyValue("hwidRequired", 5),
                new KeyValue("hwidLimitReached", 6),
                new KeyValue("subscriptionExpired", 7),
                new KeyValue("unsupportedConfiguration", 8),
                new KeyValue("oversized", 9),
                new KeyValue("deadline", 10),
                new KeyValue("redirectRejected", 11),
                new KeyValue("attemptLimit", 12),
                new KeyValue("decryptionFailed", 13),
                new KeyValue("fallbackProviderMismatch", 14),
                new KeyValue("unrecognized", 15)
        });
        REASON_CODES = reasonCodes;
    }
}
