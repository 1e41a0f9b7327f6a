/*
 * Adapts a ConnectShape to the Compose Shape interface by wrapping the path from connectShapePath
 * in a generic outline, ignoring layout direction and density.
 */
package app.dodo.dalnetro.home.layout

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import app.layout.ConnectShape

/** Outlines the area with the path built for [shape] at the given size. */
internal class ShapeOutlineFactory(private val shape: ConnectShape) : Shape {
    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density,
    ): Outline = Outline.Generic(connectShapePath(shape, size))
}
