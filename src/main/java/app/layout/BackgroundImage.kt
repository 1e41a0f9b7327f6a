/*
 * Carries a background image's id, pixel dimensions, byte size, dim value and blur flag.
 */
package app.layout

data class BackgroundImage(
  val id: String,
  val width: Int,
  val height: Int,
  val bytes: Int,
  val dim: Int,
  val blur: Boolean
)
