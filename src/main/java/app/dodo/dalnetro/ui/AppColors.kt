/*
 * The colour roles the root theme and the screens read, taken from ThemeColors so that they follow
 * its dark flag: background is the page, foreground the text and icons on it, surface the cards
 * and sheets. The root builds its Material colour scheme from these.
 */
package app.dodo.dalnetro.ui

import androidx.compose.ui.graphics.Color

object AppColors {
    fun isDark(): Boolean = ThemeColors.isDark()
    fun background(): Color = ThemeColors.getPrimaryColor()
    fun foreground(): Color = ThemeColors.getBackgroundColor()
    fun surface(): Color = ThemeColors.getSecondaryColor()
    fun divider(): Color = ThemeColors.getDividerColor()
    fun mutedText(): Color = ThemeColors.getTextColor()
    fun contentColor(): Color = foreground()
    fun surfaceColor(): Color = surface()
    fun borderColor(): Color = ThemeColors.getOutlineColor()
    fun iconTint(): Color = foreground()
    val error: Color get() = ThemeColors.redColor
    val muted: Color get() = mutedText()
    val accent: Color get() = ThemeColors.getAccentColor()
    val ok: Color get() = ThemeColors.greenColor
    val warn: Color get() = ThemeColors.orangeColor
    val danger: Color get() = ThemeColors.redColor
}
