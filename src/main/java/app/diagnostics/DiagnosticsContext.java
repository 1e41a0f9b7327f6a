/*
 * Bundles an ErrorCode sink, a LongList and the report being built. The static REASON_CODES table
 * maps fifteen reason names to the codes 1 to 15.
 */
package app.diagnostics;

import kotlin.Pair;

import dns.LongList;

import java.util.Map;

public final class DiagnosticsContext {

    public final ScanFrame sink;
    public final LongList clock;
    public final DiagnosticsReport report;

    /** Reason names mapped to their numeric codes. */
    public static final Map<String, Integer> REASON_CODES;

    public DiagnosticsContext(ScanFrame sink, LongList clock, DiagnosticsReport report) {
        this.sink = sink;
        this.clock = clock;
        this.report = report;
    }

    static {
        // Codes follow the order of this list, not the order of DiagnosticsReport.ERROR_CODES.
        // Some error codes, such as "empty", "hwidInvalid" and "storageFailed", have no entry
        // here. Each code appears once, so every name maps back to a single number.
        var reasonCodes = kotlin.collections.MapsKt.mapOf(new Pair[]{
                new Pair("invalidURL", 1),
                new Pair("transport", 2),
                new Pair("tls", 3),
                new Pair("httpStatus", 4),
                new Pair("hwidRequired", 5),
                new Pair("hwidLimitReached", 6),
                new Pair("subscriptionExpired", 7),
                new Pair("unsupportedConfiguration", 8),
                new Pair("oversized", 9),
                new Pair("deadline", 10),
                new Pair("redirectRejected", 11),
                new Pair("attemptLimit", 12),
                new Pair("decryptionFailed", 13),
                new Pair("fallbackProviderMismatch", 14),
                new Pair("unrecognized", 15)
        });
        REASON_CODES = reasonCodes;
    }
}
