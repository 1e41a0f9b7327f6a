/*
 * Usable as a plain (Float) -> Float: x 3, scale 0.5, offset 1 gives 2.5.
 */
package app.dodo.dalnetro.home.layout

/** Maps a path x coordinate: scaled, then offset. */
class ScaledXMapper(
    private val offset: Float,
    private val scale: Float,
) : (Float) -> Float {

    override fun invoke(x: Float): Float {
        return x * scale + offset
    }
}
