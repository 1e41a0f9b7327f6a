/*
 * A callable whose kind selects one action on a ComposeSlot: 0 submits a TaskRunnable to executor,
 * 1 reloads, 2 clears pending state and flushes. Any other kind evicts expired cache entries, then
 * flushes and runs nextTask.
 */
package app.layout

import app.tasks.TaskRunnable

class CacheTask(private val owner: ComposeSlot, private val kind: Int) : () -> Any {

  override fun invoke(): Any {
    when (kind) {
      0 -> {
        executor.execute(
          TaskRunnable(
            14,
            owner
          )
        )
      }
      1 -> owner.reload()
      2 -> {
        // The fields are cleared while owner.lock is held, and flushState runs after the lock is
        // released.
        synchronized(owner.lock) {
          owner.pending = null
          owner.scheduled = null
          owner.dirty.clear()
        }
        owner.flushState()
      }
      else -> {
        synchronized(owner.lock) {
          owner.cleanupJob = null
          if (owner.expiryEnabled) {
            val now = (owner.clock() as Number).toLong()
            // An entry expires when its expiry is at or before now, so with now 1000 an entry
            // expiring at 1000 is dropped and one at 1001 is kept.
            val expired = owner.cache.filter { it.value.expiry() <= now }.keys
            for (url in expired) {
              owner.cache.remove(url)
              owner.removeFromIndex(url)
              owner.notifyRemoved(url)
            }
            owner.saveIndex()
          }
        }
        owner.flushState()
        // nextTask runs only if it is set, and only after the flush.
        owner.nextTask?.invoke()
      }
    }
    return Unit
  }
}
