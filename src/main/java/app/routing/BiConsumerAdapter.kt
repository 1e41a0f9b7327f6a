/*
 * Adapts a target to BiConsumer: accept casts it to ActionAdapter and calls invoke with both
 * arguments, whatever kind holds.
 */
package app.routing

import app.layout.ActionAdapter
import java.util.function.BiConsumer

internal class BiConsumerAdapter(
  private val target: kotlin.jvm.internal.i_2,
  private val kind: Int
) : BiConsumer<Any?, Any?> {
  override fun accept(t: Any?, u: Any?) {
    when (kind) {
      0 -> (target as ActionAdapter).invoke(t, u)
      else -> (target as ActionAdapter).invoke(t, u)
    }
  }
}
