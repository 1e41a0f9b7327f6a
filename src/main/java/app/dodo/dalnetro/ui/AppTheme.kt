/*
 * Builds the app's typography and two surface modifiers from a shared font family and theme
 * colors. Every Material 3 text slot is copied from the defaults with the app font, and the body
 * slots also get their own size, spacing and line height. The modifiers read ThemeColors when they
 * are called, so the returned Modifier keeps the colors of that moment rather than following later
 * theme changes.
 */
package app.dodo.dalnetro.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Typography
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import app.dodo.dalnetro.R

val fontFamily = FontFamily(
    listOf(
        Font(R.font.dodo_medium, FontWeight.Medium),
        Font(R.font.dodo_light, FontWeight.Light),
        Font(R.font.dodo_regular, FontWeight.Normal),
        Font(R.font.dodo_bold, FontWeight.Bold),
        Font(R.font.dodo_bold, FontWeight.ExtraBold),
        Font(R.font.dodo_bold, FontWeight.Black),
    ),
)

fun withAppFont(style: TextStyle): TextStyle = style.copy(
    fontFamily = fontFamily,
)

val typography: Typography = Typography().let { default ->
    // Shared by bodyLarge and bodyMedium
    val bodyStyle = default.bodyMedium.copy(
        fontSize = 14.sp,
        fontFamily = fontFamily,
        letterSpacing = 0.25.sp,
        lineHeight = 1.43.em,
        lineHeightStyle = LineHeightStyle(LineHeightStyle.Alignment.Center, LineHeightStyle.Trim.None),
    )
    // bodyLarge and bodyMedium share one 14sp style whose 1.43em line height comes to about 20sp.
    // bodySmall keeps its default size, so 1.3333334em over the Material 3 default of 12sp gives
    // 16sp, and it reuses the body lineHeightStyle.
    Typography(
        displayLarge = withAppFont(default.displayLarge),
        displayMedium = withAppFont(default.displayMedium),
        displaySmall = withAppFont(default.displaySmall),
        headlineLarge = withAppFont(default.headlineLarge),
        headlineMedium = withAppFont(default.headlineMedium),
        headlineSmall = withAppFont(default.headlineSmall),
        titleLarge = withAppFont(default.titleLarge),
        titleMedium = withAppFont(default.titleMedium),
        titleSmall = withAppFont(default.titleSmall),
        bodyLarge = bodyStyle,
        bodyMedium = bodyStyle,
        bodySmall = withAppFont(default.bodySmall).copy(
            lineHeight = 1.3333334f.em,
            lineHeightStyle = bodyStyle.lineHeightStyle,
        ),
        labelLarge = withAppFont(default.labelLarge),
        labelMedium = withAppFont(default.labelMedium),
        labelSmall = withAppFont(default.labelSmall),
    )
}

fun Modifier.applyBackgroundGradient(): Modifier {
    val gradientPrimary = ThemeColors.getPrimaryColor()
    val gradientBase = if (ThemeColors.isDark()) {
        Color(0xFF1C1C1E)
    } else {
        Color(0xFFF2F2F7)
    }
    // The base at 94% opacity laid over primary gives a mix of about 94% base and 6% primary, used
    // as the gradient's midpoint color.
    val gradientMiddle = gradientBase.copy(alpha = 0.94f).compositeOver(gradientPrimary)

    // Offset.Infinite resolves to the bottom-right of the drawn area, so the gradient runs
    // diagonally from primary at the top-left, through the blend, back to primary.
    return this.background(
        Brush.linearGradient(
            Pair(
                0.0f,
                gradientPrimary,
            ),
            Pair(
                0.5f,
                gradientMiddle,
            ),
            Pair(
                1.0f,
                gradientPrimary,
            ),
            start = Offset.Zero,
            end = Offset.Infinite,
        ),
    )
}

/**
 * Order matters: clip comes first so content drawn later is also cut to the 28dp corners,
 * background and border then cover the whole clipped area, and padding comes last so only the
 * content is inset, by 18dp unless given.
 */
fun Modifier.dodoGlassCard(padding: Dp = 18.dp): Modifier {
    val shape = RoundedCornerShape(28.dp)
    val gradientTint = ThemeColors.getSecondaryColor()

    return this
        .clip(shape)
        .background(
            gradientTint,
            shape = shape,
        )
        .border(
            width = 0.8.dp,
            color = ThemeColors.getRippleColor(),
            shape = shape,
        )
        .padding(padding)
}
