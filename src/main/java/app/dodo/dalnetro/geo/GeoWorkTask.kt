/*
 * Runs one step of the owner's geo work and then releases the owner's running state under its
 * lock. The release happens only if the owner's current task is still the FutureTask held in work,
 * so a newer task that replaced it keeps its state. notifyDone runs after every call, including
 * when runWork throws.
 */
package app.dodo.dalnetro.geo

import java.util.concurrent.Callable
import java.util.concurrent.FutureTask
import kotlin.jvm.internal.Ref

class GeoWorkTask(
    private val owner: GeoDataManager,
    private val keys: List<String>,
    private val index: Int,
    private val callback: GeoCompletionCallback,
    private val work: Ref.ObjectRef<FutureTask<String>>,
) : Callable<String> {
    override fun call(): String {
        return try {
            owner.runWork(keys, index, callback)
        } finally {
            synchronized(owner.lock) {
                if (owner.currentTask === work.element) {
                    owner.running = false
                    owner.currentTask = null
                    owner.pendingTask = null
                }
            }
            owner.notifyDone()
        }
    }
}
