/*
 * Bundles the style, size, label, caption texts, shape and animation settings into one value.
 * toString is overridden so output reads Connect(...) and every field is listed.
 */
package app.layout

data class ConnectOptions(
  @JvmField val style: ConnectStyle,
  val size: ConnectSize,
  val label: String?,
  val caption: Boolean,
  val captionConnect: String?,
  val captionDisconnect: String?,
  val shape: ConnectShape,
  @JvmField val animation: ConnectAnimation,
  val animationColor: String?
) {
  /**
   * A null label, caption text or animationColor is appended as the text null.
   */
  override fun toString(): String {
    return buildString {
      append("Connect(")
      append("style=").append(style)
      append(", size=").append(size)
      append(", label=").append(label)
      append(", caption=").append(caption)
      append(", captionConnect=").append(captionConnect)
      append(", captionDisconnect=").append(captionDisconnect)
      append(", shape=").append(shape)
      append(", animation=").append(animation)
      append(", animationColor=").append(animationColor)
      append(")")
    }
  }

}
