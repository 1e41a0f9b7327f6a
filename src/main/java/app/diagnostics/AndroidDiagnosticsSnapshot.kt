/*
 * Immutable snapshot of diagnostics enablement, enrollment, queue and upload state, compared by
 * value.
 */
package app.diagnostics

internal data class AndroidDiagnosticsSnapshot(
  val enabled: Boolean,
  val pendingDeletion: Boolean,
  val status: EnrollmentStatus,
  val queuedCount: Int,
  val supportCode: String?,
  val lastUploadedAt: Long?,
  val consentPromptId: String?,
)
