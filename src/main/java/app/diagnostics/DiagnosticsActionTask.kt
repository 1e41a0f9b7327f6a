/*
 * Runs one of three diagnostics actions on a DiagnosticsManager, chosen by kind, and reads and
 * changes the manager's fields directly.
 */
package app.diagnostics

internal class DiagnosticsActionTask(
  private val owner: DiagnosticsManager,
  private val kind: Int,
) : () -> Unit {
  override fun invoke() {
    when (kind) {
      0 -> {
        owner.active = true
        // State is reloaded when it is not yet loaded or after a storage error.
        if (!owner.loaded || owner.status == EnrollmentStatus.STORAGE_ERROR) owner.restoreState()
        owner.trimEvents()
        owner.scheduleUpload()
        owner.notifyListeners()
      }
      1 -> {
        if (!owner.loaded) owner.restoreState()
        owner.pendingCredential = null
        owner.startSession(null)
      }
      else -> {
        // Any kind other than 0 or 1 retries at once. It stops if the manager is inactive,
        // disabled, storage failed or blocked; otherwise it clears backoff before scheduling an
        // upload.
        if (!owner.active || !owner.enabledByConfig) return
        if (!owner.loaded || owner.status == EnrollmentStatus.STORAGE_ERROR) {
          owner.restoreState()
        }
        if (owner.status == EnrollmentStatus.STORAGE_ERROR || owner.mode == "blocked") return
        if (owner.pendingDeletion && owner.failureStatus != null) return
        owner.failureCount = 0
        owner.nextAttemptAt = null
        owner.retryTask?.invoke()
        owner.retryTask = null
        owner.scheduleUpload()
        owner.notifyListeners()
      }
    }
  }
}
