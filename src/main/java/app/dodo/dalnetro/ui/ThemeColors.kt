/*
 * Supplies the app's colours. Most of them are chosen on each call by reading darkState, so they
 * follow its current value rather than one fixed when the class loads. The five named fixed colours
 * are set once. The disabled, focused, hovered and pressed colours are all derived from
 * getBackgroundColor, so changing the background moves them too.
 *
 * This is ThemeColors.java as a Kotlin object: its Kotlin callers need Color values (copy(alpha),
 * Modifier.background) and read many colours with property syntax, which a Java class of packed
 * longs cannot give them. The names after the getters are the other names the callers use for the
 * same colours.
 */
package app.dodo.dalnetro.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor

object ThemeColors {
    /**
     * Created from the value true. Every mode-dependent getter reads it through isDark.
     */
    @JvmField
    val darkState: MutableState<Boolean> = mutableStateOf(true)
    val grayColor = Color(0xff8E8E93)
    val blueColor = Color(0xff0A84FF)
    val greenColor = Color(0xff30D158)
    val orangeColor = Color(0xffFF9F0A)
    val redColor = Color(0xffFF453A)

    fun getAccentColor(): Color = redColor

    // Background and primary use the same two constants with the branches swapped. In either
    // mode the two are therefore opposites of each other.
    fun getBackgroundColor(): Color = Color(if (isDark()) 4294967295L else 4278190080L)

    fun getCardColor(): Color = if (isDark()) Color.White.copy(alpha = 0.09f) else Color.White.copy(alpha = 0.46f)

    // All four derived colours take the current background and differ only in their factor: 0.05
    // here, 0.15 for focused, 0.5 for hovered and 0.3 for pressed.
    fun getDisabledColor(): Color = getBackgroundColor().copy(alpha = 0.05f)

    fun getDividerColor(): Color = if (isDark()) Color.White.copy(alpha = 0.07f) else Color.Black.copy(alpha = 0.035f)

    fun getErrorColor(): Color = Color(if (isDark()) 4278879487L else 4278221567L)

    fun getFocusedColor(): Color = getBackgroundColor().copy(alpha = 0.15f)

    fun getHoveredColor(): Color = getBackgroundColor().copy(alpha = 0.5f)

    fun getOutlineColor(): Color = Color(if (isDark()) 3860601886L else 3874681591L)

    fun getPressedColor(): Color = getBackgroundColor().copy(alpha = 0.3f)

    fun getPrimaryColor(): Color = Color(if (isDark()) 4278190080L else 4294967295L)

    fun getRippleColor(): Color = if (isDark()) Color.White.copy(alpha = 0.14f) else Color.Black.copy(alpha = 0.08f)

    fun getSecondaryColor(): Color = Color(if (isDark()) 4280032286L else 4294111991L)

    fun getSurfaceTint(): Color = if (isDark()) Color.White.copy(alpha = 0.12f) else Color.Black.copy(alpha = 0.08f)

    fun getTextColor(): Color = Color(if (isDark()) 4288190621L else 4285295728L)

    @JvmStatic
    fun isDark(): Boolean = darkState.value

    // The same colours under the names the callers use. "background" here is the colour drawn on
    // the page (text and icons), "primary" the page itself, "secondary" the sheets and cards.
    @get:JvmName("grayColorAlias") val GrayColor get() = grayColor
    val DodoGreen get() = greenColor
    val OrangeTitle get() = orangeColor
    val BluePrimary get() = blueColor
    val PingAccent get() = blueColor
    val badgeColor get() = redColor
    val activeColor get() = greenColor
    val accent get() = getAccentColor()
    @get:JvmName("accentColorValue") val accentColor get() = getAccentColor()
    @get:JvmName("backgroundColorValue") val backgroundColor get() = getBackgroundColor()
    @get:JvmName("textColorValue") val textColor get() = getTextColor()
    val textPrimary get() = getBackgroundColor()
    val OnSurface get() = getBackgroundColor()
    val TextSecondary get() = getTextColor()
    val InactiveText get() = getTextColor()
    @get:JvmName("disabledColorValue") val disabledColor get() = getDisabledColor()
    @get:JvmName("focusedColorValue") val focusedColor get() = getFocusedColor()
    val selectedColor get() = getFocusedColor()
    @get:JvmName("pressedColorValue") val pressedColor get() = getPressedColor()
    @get:JvmName("hoveredColorValue") val hoveredColor get() = getHoveredColor()
    @get:JvmName("secondaryColorValue") val secondaryColor get() = getSecondaryColor()
    @get:JvmName("outlineValue") val outline get() = getOutlineColor()
    @get:JvmName("outlineAlias") val Outline get() = getOutlineColor()
    val OutlineVariant get() = getDividerColor()
    val tileBorder get() = getOutlineColor()
    val tileBackground get() = getCardColor()
    val SurfaceLow get() = getCardColor()
    val ghostWhite = Color(0xFFF8F8FF)
    @get:JvmName("isDarkThemeValue") val isDarkTheme get() = isDark()
    fun isDarkTheme(): Boolean = isDark()
    fun textPrimary(): Color = getBackgroundColor()
    fun textSecondary(): Color = getTextColor()
    fun getTextSecondaryColor(): Color = getTextColor()
    fun getSecondaryTextColor(): Color = getTextColor()
    fun mutedTextColor(): Color = getTextColor()
    fun mutedColor(): Color = getTextColor()
    fun contentColor(): Color = getBackgroundColor()
    fun sheetBackground(): Color = getSecondaryColor()
    fun surface(): Color = getSecondaryColor()
    fun surfaceColor(): Color = getSecondaryColor()
    fun getSurfaceColor(): Color = getSecondaryColor()
    fun cardBackground(): Color = getCardColor()
    fun getChipColor(): Color = getCardColor()
    fun cardBrush(): Brush = SolidColor(getCardColor())
    fun borderColor(): Color = getOutlineColor()
    fun getBorderColor(): Color = getOutlineColor()
    fun subtleOutline(): Color = getDividerColor()
    fun surfaceTint(): Color = getSurfaceTint()
    fun errorColor(): Color = redColor
    fun getBrandBlue(): Color = blueColor
}
