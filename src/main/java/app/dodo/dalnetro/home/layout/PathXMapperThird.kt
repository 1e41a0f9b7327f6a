/*
 * Returns offsetX + scale * value, so offset 10 and scale 2 map 5 to 20.
 */
package app.dodo.dalnetro.home.layout

// Maps a path x coordinate into the offset, scaled frame
class PathXMapperThird(private val offsetX: Float, private val scale: Float) : Function1<Float, Float> {
    override fun invoke(value: Float) = offsetX + scale * value
}
