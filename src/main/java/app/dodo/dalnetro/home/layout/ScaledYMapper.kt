/*
 * Usable wherever a (Float) -> Float is expected: y 10, scale 2, offset 5 gives 25.
 */
package app.dodo.dalnetro.home.layout

/** Maps a path y coordinate: scaled, then offset. */
class ScaledYMapper(
    private val offset: Float,
    private val scale: Float,
) : (Float) -> Float {

    override fun invoke(y: Float): Float {
        return y * scale + offset
    }
}
