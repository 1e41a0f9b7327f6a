/*
 * Maps v to v*s+ox; for example, s=4 and ox=-2 turn 1 into 2.
 */
package app.dodo.dalnetro.home.layout

class PathXScalerAlt(private val ox: Float, private val s: Float) : (Float) -> Float { override fun invoke(v: Float) = v * s + ox }
