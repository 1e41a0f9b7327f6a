/*
 * Maps v to v*s+oy; for example, s=2 and oy=10 turn 3 into 16.
 */
package app.dodo.dalnetro.home.layout

class PathYScaler(private val oy: Float, private val s: Float) : (Float) -> Float { override fun invoke(v: Float) = v * s + oy }
