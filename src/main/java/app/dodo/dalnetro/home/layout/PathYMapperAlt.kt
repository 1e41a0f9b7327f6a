/*
 * Returns offsetY + scale * value, so offset 10 and scale 2 map 5 to 20.
 */
package app.dodo.dalnetro.home.layout

// Maps a path y coordinate into the offset, scaled frame
class PathYMapperAlt(private val offsetY: Float, private val scale: Float) : Function1<Float, Float> {
    override fun invoke(value: Float) = offsetY + scale * value
}
