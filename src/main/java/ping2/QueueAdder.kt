/*
 * Lets a producer hand items to a shared LinkedBlockingQueue through a generic callback. The cast
 * to the expected type fails with ClassCastException before anything is added, and every call
 * returns Unit.
 */
package ping2

import java.util.concurrent.LinkedBlockingQueue

// id 0 queues rows, any other id queues probe results.
class QueueAdder(private val queue: LinkedBlockingQueue<*>, private val id: Int) : (Any?) -> Any? {
  @Suppress("UNCHECKED_CAST")
  override fun invoke(p1: Any?): Any? {
    when (id) {
      0 -> (queue as java.util.Queue<Any>).add(p1 as PingRow)
      else -> (queue as java.util.Queue<Any>).add(p1 as PingProbeResult)
    }
    return Unit
  }
}
