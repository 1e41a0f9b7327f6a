/*
 * The colour names and small helpers the home cards and sheets use beside ThemeColors: the PD_*
 * palette of the subscription cards, text and panel colours of the sheets, the round buttons'
 * surface and outline, and the press effect of tappable panels. All follow ThemeColors' dark flag.
 */
package app.dodo.dalnetro.ui

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.indication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape

val PD_Primary: Color get() = ThemeColors.blueColor
val PD_PrimarySoft: Color get() = ThemeColors.blueColor.copy(alpha = 0.12f)
val PD_Success: Color get() = ThemeColors.greenColor
val PD_Destructive: Color get() = ThemeColors.redColor
val PD_SurfaceRaised: Color get() = ThemeColors.getSecondaryColor()
val PD_SurfaceMuted: Color get() = ThemeColors.getCardColor()
val PD_Outline: Color get() = ThemeColors.getDividerColor()
val PD_OnSurface: Color get() = ThemeColors.getBackgroundColor()
val PD_OnSurfaceVariant: Color get() = ThemeColors.getTextColor()
val PD_OnSurfaceFaint: Color get() = ThemeColors.getTextColor().copy(alpha = 0.35f)

fun primaryTextColor(): Color = ThemeColors.getBackgroundColor()
fun secondaryTextColor(): Color = ThemeColors.getTextColor()
fun panelColor(): Color = ThemeColors.getSecondaryColor()
fun panelBorderColor(): Color = ThemeColors.getDividerColor()
fun accentColor(): Color = ThemeColors.getAccentColor()

/** Fill and outline of the small round action buttons. */
val ButtonSurface: Color get() = ThemeColors.getCardColor()
val ButtonOutline: Color get() = ThemeColors.getOutlineColor()

/** Whether busy marks animate; a provider may turn it off (previews, tests). */
val LocalAnimationsEnabled = staticCompositionLocalOf { true }

/**
 * An interaction source and a modifier that draws the current indication on presses, clipped to
 * shape; the source goes to the caller's clickable.
 */
@Composable
fun rememberPressEffect(shape: Shape): Pair<MutableInteractionSource, Modifier> {
    val interactionSource = remember { MutableInteractionSource() }
    return Pair(interactionSource, Modifier.clip(shape).indication(interactionSource, LocalIndication.current))
}

/** Texts of the key sheets (QR, link) by language and key: the LocalizedStrings2 table. */
fun localizedString(languageCode: String, key: String): String = LocalizedStrings2.translate(languageCode, key)

/** rememberPressEffect for callers that name it through PressEffects. */
object PressEffects {
    @Composable
    @JvmStatic
    fun rememberPressEffect(shape: Shape): Pair<MutableInteractionSource, Modifier> = app.dodo.dalnetro.ui.rememberPressEffect(shape)
}

/** The press effect of the story viewer's buttons: unclipped when shape is null. */
@Composable
fun rememberInteractionModifier(shape: Shape?): Pair<MutableInteractionSource, Modifier> {
    val interactionSource = remember { MutableInteractionSource() }
    val clipped = if (shape != null) Modifier.clip(shape) else Modifier
    return Pair(interactionSource, clipped.indication(interactionSource, LocalIndication.current))
}
