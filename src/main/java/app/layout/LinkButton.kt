/*
 * Immutable value holding a button's text, link, icon, shape, style, optional color and half flag.
 */
package app.layout

data class LinkButton(
    val text: String,
    val link: String,
    val icon: ScanOptions,
    val shape: RegexCompiler,
    val style: FrameData,
    val color: String?,
    val half: Boolean,
)
