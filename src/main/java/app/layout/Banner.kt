/*
 * Describes a banner with optional title, text, link and picture, plus icon, shape, size and two
 * color strings.
 */
package app.layout

internal data class Banner(
  val title: String?,
  val text: String?,
  val link: String?,
  val icon: BannerIcon,
  val shape: BannerShape,
  val size: BannerSize,
  val colorFrom: String,
  val colorTo: String,
  val picture: PreviewItem?
)
