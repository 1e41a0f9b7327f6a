/*
 * Holds a home-layout palette of seven colors plus a dark flag, with value equality; the form the
 * Kotlin callers (HomeThemeStyle) build with named arguments and copy(). LayoutPalette.java is the
 * compiled shape of the same data class and stays out of the build.
 */
package app.dodo.dalnetro.home.layout

import androidx.compose.ui.graphics.Color

data class LayoutPalette(
    val bg: Color,
    val card: Color,
    val hair: Color,
    val text: Color,
    val sub: Color,
    val dim: Color,
    val faint: Color,
    val dark: Boolean,
)
