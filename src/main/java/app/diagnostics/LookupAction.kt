/*
 * Records a device lookup as diagnostics when invoked, after dropping stale or invalid calls: a
 * generation mismatch, disabled or suspended manager, pending deletion, storage error, non-UUID
 * hwid or out-of-range clientId all return early. In "disabled" mode it may raise a consent prompt
 * by storing a PendingEntry. In "enabled" mode it appends a DiagnosticEvent, then trims, persists,
 * schedules an upload and notifies listeners.
 */
package app.diagnostics

import dns.LongList

class LookupAction(
    val owner: DiagnosticsManager,
    val expectedGeneration: Int,
    val hwid: String,
    val clientId: Long?,
    val config: ScanFrame,
    val status: Protocol,
    val stats: Long,
    val sub: CaptureState,
    val routingRaw: LongList,
    val channel: DiagnosticsReport,
) : () -> Unit {
    override fun invoke() {
        val diag = owner
        val prompts = diag.pendingPrompts
        val currentGen = diag.generation
        val expGen = expectedGeneration
        // Actions built for an earlier generation do nothing.
        if (expGen != currentGen || !diag.enabledByConfig || diag.suspended) return
        if (!diag.loaded) diag.restoreState()
        if (diag.pendingDeletion) return
        if (diag.status == EnrollmentStatus.STORAGE_ERROR) return
        val h = hwid
        if (!DiagnosticsCodec.isUuid(h)) return
        val cid = clientId
        // A null clientId is accepted; otherwise it must lie in 0..300000, so 300001 returns here.
        if (cid != null && cid !in 0..300_000L) return
        if (diag.mode == "disabled") {
            diag.pruneExpired()
            val cfg = config
            val st = status
            val now = stats
            val sb = sub
            val cg = routingRaw
            val req = channel
            if (diag.canRegister() && cfg.isReportable()) {
                if (h in prompts) return
                val declines = diag.promptDeclines
                // declines older than a week no longer count
                declines.entries.removeAll { now - it.value >= 604_800_000L }
                // Older declines were just removed, so any decline that remains blocks prompting
                // for the rest of its week.
                val inCool = declines.values.any { now - it < 604_800_000L }
                val cdKey = DiagnosticsManager.attemptKey(cfg, st)
                if (!inCool && !declines.containsKey(cdKey)) {
                    prompts[h] = now
                    // Keeps at most 64 prompts by dropping the first key in iteration order.
                    while (prompts.size > 64) {
                        prompts.remove(prompts.keys.first())
                    }
                    // Only one pending entry exists at a time; later prompts leave it in place but
                    // still notify listeners.
                    if (diag.pendingCredential == null) {
                        val id = DiagnosticsCodec.randomUuid()
                        diag.pendingCredential =
                            PendingEntry(id, cfg, st, h, now, cid, sb, cg, req)
                    }
                    diag.notifyListeners()
                }
            }
        } else if (diag.mode == "enabled") {
            val cfg = config
            val st = status
            val now = stats
            try {
                val source = diag.credentialSource()
                // Rechecked after credentialSource() so no event is recorded if suspension or
                // generation changed in the meantime.
                if (diag.suspended || expGen != diag.generation) return
                val sb = sub
                val cg = routingRaw
                val req = channel
                diag.events.add(
                    DiagnosticEvent(
                        DiagnosticsCodec.randomUuid(),
                        h,
                        now,
                        cfg,
                        st,
                        sb,
                        source,
                        cid,
                        cg,
                        req
                    )
                )
                diag.trimEvents()
                diag.persistState()
                diag.scheduleUpload()
                diag.notifyListeners()
            } catch (error: Throwable) {
                // Any failure from credentialSource() through notifyListeners() is handled as a
                // storage error.
                diag.handleStorageError()
            }
        }
    }
}
