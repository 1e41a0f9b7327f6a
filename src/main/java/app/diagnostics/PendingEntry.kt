/*
 * Holds one pending entry in untyped fields, so that two constructors taking different argument
 * types can fill the same slots.
 */
package app.diagnostics

import dns.LongList

// The geo part's progress callback (ProgressFunction) is not written yet; the second constructor takes it as Any.
private typealias ProgressFunction = Any

class PendingEntry {
    val id: String
    val source: Any?
    val profile: Any?
    val attemptId: String
    val timestampMs: Long
    val timeoutMs: Any?
    val callback: Any?
    val hwid: Any?
    val stats: Any?

    constructor(
        id: String,
        source: ScanFrame,
        profile: Protocol,
        attemptId: String,
        timestampMs: Long,
        timeoutMs: Long?,
        callback: CaptureState,
        hwid: LongList?,
        stats: DiagnosticsReport?,
    ) {
        this.id = id
        this.source = source
        this.profile = profile
        this.attemptId = attemptId
        this.timestampMs = timestampMs
        this.timeoutMs = timeoutMs
        this.callback = callback
        this.hwid = hwid
        this.stats = stats
    }

    /**
     * Maps secondaryId to attemptId, protocol to source, clause to profile, payload to timeoutMs,
     * args to callback, tail to hwid and progress to stats; PendingEntryAction casts source and
     * profile to ScanFrame and Protocol, which fails for entries made here.
     */
    constructor(
        id: String, secondaryId: String, protocol: String, clause: String, payload: List<*>,
        timestampMs: Long, args: Map<*, *>, tail: String, progress: ProgressFunction
    ) {
        this.id = id
        this.attemptId = secondaryId
        this.source = protocol
        this.profile = clause
        this.timeoutMs = payload
        this.timestampMs = timestampMs
        this.callback = args
        this.hwid = tail
        this.stats = progress
    }
}
