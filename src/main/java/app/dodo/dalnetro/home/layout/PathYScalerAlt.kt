/*
 * Maps v to v*s+oy; for example, s=3 and oy=1 turn 2 into 7.
 */
package app.dodo.dalnetro.home.layout

class PathYScalerAlt(private val oy: Float, private val s: Float) : (Float) -> Float { override fun invoke(v: Float) = v * s + oy }
