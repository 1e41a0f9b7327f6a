/*
 * Does the same arithmetic as ScaledYMapper: y 4, scale 3, offset -2 gives 10.
 */
package app.dodo.dalnetro.home.layout

/** Maps a path y coordinate: scaled, then offset. */
class ScaledYMapperCopy(
    private val offset: Float,
    private val scale: Float,
) : (Float) -> Float {

    override fun invoke(y: Float): Float {
        return y * scale + offset
    }
}
