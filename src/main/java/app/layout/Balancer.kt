/*
 * Declares a Balancer identified by a tag, extending MemoryUtils.
 */
package app.layout

internal data class Balancer(
  val tag: String
) : MemoryUtils()
