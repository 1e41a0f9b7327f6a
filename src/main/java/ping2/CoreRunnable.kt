/*
 * Runs one outbound probe and stores its Outcome in the shared results map under the shared lock.
 * The first outcome that onResult accepts sets the shared done flag and cancels the core's
 * remaining probes. Other runnables then see the flag and skip their probes.
 */
package ping2

import app.dodo.dalnetro.core.RustXrayCoreException
import app.json.XrayCore
import kotlin.jvm.internal.Ref

internal class CoreRunnable(
  val lock: Any,
  val isCancelled: () -> Boolean,
  val core: XrayCore,
  val tag: String,
  val timeoutMs: Int,
  val key: String,
  val callback: ((String, Outcome) -> Unit)?,
  val done: Ref.BooleanRef,
  val results: LinkedHashMap<String, Outcome>,
  val onResult: ((Outcome) -> Boolean)?,
) : Runnable {
  override fun run() {
    // Skips the probe if another runnable has already finished or the caller has cancelled.
    if (synchronized(lock) { done.element } || isCancelled()) return
    val outcome =
      try {
        val result = core.probe(timeoutMs.toLong(), tag, key)
        Outbounds.buildOutcome(result.delayMs, result.failureKind)
      } catch (cause: Throwable) {
        val outcomeMessage = (cause as? RustXrayCoreException)?.message ?: cause.message
        // A throw after finishing or cancellation is recorded as "cancelled" instead of being
        // treated as an error.
        if (synchronized(lock) { done.element } || isCancelled()) {
          Outcome(null, "cancelled")
        } else if (outcomeMessage.orEmpty().contains("outbound")) {
          Outcome(null, "missing_outbound")
        } else {
          Outcome(null, "internal")
        }
      }
    val finish =
      synchronized(lock) {
        results[key] = outcome
        if (!done.element && onResult?.invoke(outcome) == true) {
          done.element = true
          true
        } else {
          false
        }
      }
    if (finish) core.cancelProbes()
    // Cancelled outcomes are still stored in results but are never passed to the callback.
    if (outcome.failure != "cancelled") {
      callback?.invoke(key, outcome)
    }
  }
}
