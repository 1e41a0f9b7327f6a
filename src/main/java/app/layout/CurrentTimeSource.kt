/*
 * Supplies the current wall-clock time in milliseconds through one shared instance, typed as Any.
 */
package app.layout

// Time source backed by System.currentTimeMillis().
internal class CurrentTimeSource : () -> Any {
  override fun invoke(): Any = System.currentTimeMillis()

  companion object {
    val clock = CurrentTimeSource()
  }
}
