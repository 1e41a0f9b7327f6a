/*
 * The rounded shapes the screens share: a rounded rectangle of a given corner size in dp, the
 * circle, and the small label shape.
 */
package shapes

import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

typealias CornerShape = RoundedCornerShape

object Shapes {
    @JvmStatic
    fun rounded(cornerSize: Float): CornerShape = RoundedCornerShape(cornerSize.dp)

    @JvmStatic
    val circle: CornerShape get() = CircleShape
}

object CommonShapes {
    @JvmStatic
    val circle: CornerShape get() = CircleShape
}

object AppShapes {
    @JvmStatic
    val labelShape: CornerShape get() = RoundedCornerShape(8.dp)
}
