/*
 * Maps v to v*s+ox; for example, s=0.5 and ox=4 turn 10 into 9.
 */
package app.dodo.dalnetro.home.layout

class PathXScaler(private val ox: Float, private val s: Float) : (Float) -> Float { override fun invoke(v: Float) = v * s + ox }
