/*
 * Resolves the manager's pending entry only while its id still matches expectedId; a mismatch
 * makes the action a no-op. Action 0 declines the entry, recording a decline time under
 * attemptKey(source, profile) that LookupAction's one-week cooldown reads. Any other action prunes
 * expired state and starts a session with the entry.
 */
package app.diagnostics

internal class PendingEntryAction(
    val owner: DiagnosticsManager,
    val expectedId: String,
    val action: Int,
) : () -> Unit {
    override fun invoke() {
        when (this.action) {
            0 -> {
                val owner = this.owner
                val pendingCredential = owner.pendingCredential
                val promptDeclines = owner.promptDeclines
                val target = this.expectedId
                if (pendingCredential != null && pendingCredential.id == target) {
                    owner.pendingCredential = null
                    if (!owner.loaded) {
                        owner.restoreState()
                    }
                    // These casts hold only for entries built with the ScanFrame and Protocol
                    // constructor.
                    val source = pendingCredential.source as ScanFrame
                    val profile = pendingCredential.profile as Protocol
                    // re-insert so the entry moves to the end of the insertion order
                    promptDeclines.remove(DiagnosticsManager.diagnosticKey(source, profile))
                    promptDeclines[DiagnosticsManager.diagnosticKey(source, profile)] =
                        System.currentTimeMillis()
                    // Keeps at most 16 declines, dropping the first key in iteration order.
                    while (promptDeclines.size > 16) {
                        promptDeclines.remove(promptDeclines.keys.first())
                    }
                    // Persisting is skipped outside disabled mode or after a storage error, but
                    // listeners are notified either way.
                    if (owner.mode == "disabled" && owner.status != EnrollmentStatus.STORAGE_ERROR) {
                        try {
                            owner.persistState()
                        } catch (error: Throwable) {
                            owner.handleStorageError()
                        }
                    }
                    owner.notifyListeners()
                }
            }
            else -> {
                val owner = this.owner
                owner.pruneExpired()
                val pendingCredential = owner.pendingCredential
                if (owner.canRegister() && pendingCredential != null && pendingCredential.id == this.expectedId) {
                    // Cleared before startSession so a repeated action cannot start the same entry
                    // twice.
                    owner.pendingCredential = null
                    owner.startSession(pendingCredential)
                }
            }
        }
    }
}
