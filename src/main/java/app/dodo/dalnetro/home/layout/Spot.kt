/*
 * A value type holding a hex string, position, radius and opacity; equality compares all five
 * fields.
 */
package app.dodo.dalnetro.home.layout

data class Spot(val hex: String, val x: Double, val y: Double, val radius: Double, val opacity: Double)
