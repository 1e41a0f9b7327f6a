/*
 * The Material 3 dark baseline colour tokens the root's dark colour scheme is built from.
 */
package palette

import androidx.compose.material3.darkColorScheme
import androidx.compose.ui.graphics.Color

object DarkTokens {
    private val scheme = darkColorScheme()
    val primary: Color = scheme.primary
    val onPrimary: Color = scheme.onPrimary
    val primaryContainer: Color = scheme.primaryContainer
    val onPrimaryContainer: Color = scheme.onPrimaryContainer
    val inversePrimary: Color = scheme.inversePrimary
    val secondary: Color = scheme.secondary
    val onSecondary: Color = scheme.onSecondary
    val secondaryContainer: Color = scheme.secondaryContainer
    val onSecondaryContainer: Color = scheme.onSecondaryContainer
    val tertiary: Color = scheme.tertiary
    val onTertiary: Color = scheme.onTertiary
    val tertiaryContainer: Color = scheme.tertiaryContainer
    val onTertiaryContainer: Color = scheme.onTertiaryContainer
    val background: Color = scheme.background
    val onBackground: Color = scheme.onBackground
    val surface: Color = scheme.surface
    val onSurface: Color = scheme.onSurface
    val surfaceVariant: Color = scheme.surfaceVariant
    val onSurfaceVariant: Color = scheme.onSurfaceVariant
    val inverseSurface: Color = scheme.inverseSurface
    val inverseOnSurface: Color = scheme.inverseOnSurface
    val error: Color = scheme.error
    val onError: Color = scheme.onError
    val errorContainer: Color = scheme.errorContainer
    val onErrorContainer: Color = scheme.onErrorContainer
    val outline: Color = scheme.outline
    val outlineVariant: Color = scheme.outlineVariant
    val scrim: Color = scheme.scrim
    val surfaceBright: Color = scheme.surfaceBright
    val surfaceContainer: Color = scheme.surfaceContainer
    val surfaceContainerHigh: Color = scheme.surfaceContainerHigh
    val surfaceContainerHighest: Color = scheme.surfaceContainerHighest
    val surfaceContainerLow: Color = scheme.surfaceContainerLow
    val surfaceContainerLowest: Color = scheme.surfaceContainerLowest
    val surfaceDim: Color = scheme.surfaceDim
}
