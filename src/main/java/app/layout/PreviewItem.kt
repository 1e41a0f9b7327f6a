/*
 * An image descriptor of the layout: its id, pixel width and height and byte size.
 */
package app.layout

data class PreviewItem(
    val id: String,
    val width: Int,
    val height: Int,
    val size: Int,
)
