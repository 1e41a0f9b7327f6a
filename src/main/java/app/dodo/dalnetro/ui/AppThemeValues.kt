/*
 * AppTheme.kt's font family and typography under the name AppTheme, as its callers write them
 * (AppTheme.fontFamily in Kotlin and Java).
 */
package app.dodo.dalnetro.ui

import androidx.compose.material3.Typography
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.font.FontFamily

object AppTheme {
    @JvmField
    val fontFamily: FontFamily = app.dodo.dalnetro.ui.fontFamily

    @JvmField
    val typography: Typography = app.dodo.dalnetro.ui.typography
}

/**
 * The dark flag the screens under the root see; the root (setRootContent) provides the theme's
 * flag, and without a provider it is ThemeColors' flag at the time of the first read.
 */
val LocalDarkTheme = staticCompositionLocalOf { ThemeColors.isDark() }
