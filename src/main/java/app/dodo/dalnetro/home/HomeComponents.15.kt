/*
 * Draws the routing part of the home screen as two bordered cards, each under a translated section
 * header. The first card shows the routing summary, a locked switch and a note. The second card
 * shows a header row with the current profile name. Tapping that row flips a local expanded flag,
 * which animates a list of the available profiles in and out. The one entry equal to the current
 * profile is highlighted. All state comes from the parameters except that flag, and nothing is
 * reported back to a caller. ImageInfoSection (moved here from HomeComponents.5.kt, which stays
 * out of the build) draws the TV's pairing card.
 */
package app.dodo.dalnetro.home

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.dodo.dalnetro.geo.KeyRoutingDetails
import app.dodo.dalnetro.geo.SettingsIcons
import app.dodo.dalnetro.ui.ComposeComponents
import app.dodo.dalnetro.ui.LocalizedStrings2 as LocalizedStrings
import app.dodo.dalnetro.ui.ThemeColors
import icons.VectorIcons
import icons.VectorIcons2
import androidx.compose.foundation.Image
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.foundation.layout.Box
import app.dodo.dalnetro.ui.dodoGlassCard
import pairing.Pairing
import qrcode.createQrBitmap

// Routing section of the home screen: a summary card with the always-on routing switch,
// followed by the expandable routing profile row.
object HomeComponents {

    /**
     * Writes value into the caller's state holder, which triggers recomposition of any composable
     * reading it.
     */
    @JvmStatic
    fun setFlag(
        flag: MutableState<Boolean>,
        value: Boolean,
    ) {
        flag.value = value
    }

    /**
     * Display only: it takes no callbacks, and lang is used only to look up label strings through
     * LocalizedStrings.translate.
     */
    @Composable
    fun RoutingSection(
        lang: String,
        routingSummary: String,
        routingDetails: KeyRoutingDetails,
    ) {
        val summary = routingSummary
        val routingTitle = LocalizedStrings.translate(lang, "routingTitle")
        val routingEnable = LocalizedStrings.translate(lang, "routingEnable")
        val routingAlwaysOn = LocalizedStrings.translate(lang, "routingAlwaysOn")
        val routingProfiles = LocalizedStrings.translate(lang, "routingProfiles")
        // Held with remember, so the list starts collapsed and returns to collapsed whenever this
        // composable leaves composition.
        val expanded = remember { mutableStateOf(false) }
        // One shape is shared by both cards so that the clip, the background and the border all
        // follow the same 12dp corners.
        val shape = RoundedCornerShape(12.dp)

        Spacer(Modifier.height(16.dp))
        ComposeComponents.SectionHeader(routingTitle)
        // Modifier order matters here: clip comes before background so the fill is rounded, and
        // padding comes last so the content sits inside the border.
        Column(
            Modifier.fillMaxWidth().clip(shape).background(ThemeColors.cardBackground()).border(1.dp, ThemeColors.borderColor(), shape)
                .padding(horizontal = 12.dp, vertical = 11.dp)
        ) {
            // Long summaries are cut to two lines and end with an ellipsis.
            Text(
                summary,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                color = ThemeColors.textPrimary(),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The weight gives this label all spare width, which pushes the switch to the end
                // of the row.
                Text(routingEnable, fontSize = 13.sp, fontWeight = FontWeight.Medium, color = ThemeColors.textPrimary(), modifier = Modifier.weight(1f))
                // Routing is always on: the switch is shown checked and cannot be changed.
                Switch(
                    checked = true,
                    onCheckedChange = null,
                    enabled = false,
                    colors = SwitchDefaults.colors(
                        disabledCheckedThumbColor = Color.White,
                        disabledCheckedTrackColor = ThemeColors.blueColor.copy(alpha = 0.55f),
                        disabledCheckedBorderColor = Color.Transparent
                    )
                )
            }
            Text(routingAlwaysOn, fontSize = 11.sp, color = ThemeColors.textSecondary(), fontWeight = FontWeight.Normal)
        }
        Spacer(Modifier.height(12.dp))
        ComposeComponents.SectionHeader(routingProfiles)
        Column(
            Modifier.fillMaxWidth().clip(shape).background(ThemeColors.cardBackground()).border(1.dp, ThemeColors.borderColor(), shape)
        ) {
            // Nullable; when it is null, the header row falls back to the summary text.
            val profileName = routingDetails.profileName

            // Clickable is applied before padding, so the whole padded row is the touch target;
            // routingTitle doubles as the accessibility click label.
            Row(
                Modifier
                    .fillMaxWidth()
                    .then(Modifier.clickable(onClickLabel = routingTitle) { expanded.value = !expanded.value })
                    .padding(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    SettingsIcons.routingIcon(),
                    null,
                    Modifier.size(18.dp),
                    tint = ThemeColors.blueColor
                )
                Spacer(Modifier.width(10.dp))
                Text(
                    profileName ?: summary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = ThemeColors.textPrimary(),
                    modifier = Modifier.weight(1f),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                // The arrow reflects the current flag, showing collapse while the list is open and
                // expand while it is closed.
                Icon(
                    if (expanded.value) VectorIcons2.collapseIcon() else VectorIcons.expandIcon(),
                    null,
                    Modifier.size(20.dp),
                    tint = ThemeColors.textSecondary()
                )
            }
            // The list is composed only while expanded is true, with an animated enter and exit.
            AnimatedVisibility(visible = expanded.value) {
                Column(Modifier.padding(horizontal = 12.dp, vertical = 4.dp)) {
                    // Translates routingTitle again rather than reusing the value from above; both
                    // calls give the same text for the same lang.
                    ComposeComponents.SectionHeader(LocalizedStrings.translate(lang, "routingTitle"))
                    // If availableProfiles is empty, only the header appears. Matching uses
                    // equality, so a null profileName highlights nothing and duplicate names are
                    // all highlighted.
                    routingDetails.availableProfiles.forEach { name ->
                        val isSelected = name == routingDetails.profileName
                        // A selected row gets a 1dp blue border and a 10% alpha blue fill; other
                        // rows get a zero-width transparent border and no fill. The rows have no
                        // click handler, so this list cannot change the profile.
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(8.dp))
                                .border(
                                    if (isSelected) 1.dp else 0.dp,
                                    if (isSelected) ThemeColors.blueColor else Color.Transparent,
                                    RoundedCornerShape(8.dp)
                                )
                                .background(if (isSelected) ThemeColors.blueColor.copy(alpha = 0.1f) else Color.Transparent)
                                .padding(10.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                name,
                                fontSize = 12.sp,
                                fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Medium,
                                color = if (isSelected) ThemeColors.blueColor else ThemeColors.textPrimary()
                            )
                        }
                        // A 6dp gap follows every row, including the last one.
                        Spacer(Modifier.height(6.dp))
                    }
                }
            }
        }
    }

    /**
     * Shows a pairing card whose contents depend only on whether pairing is null, so callers can
     * pass null while pairing is still being set up and the card fills in on recomposition.
     */
    @Composable
    fun ImageInfoSection(
        pairing: Pairing?,
    ) {
        val shape = RoundedCornerShape(18.dp)
        Column(
            modifier = Modifier.fillMaxWidth().dodoGlassCard(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The 208dp white box holds a 192dp image, which leaves an 8dp white margin on every
            // side of the code.
            Box(
                modifier =
                    Modifier
                        .size(208.dp)
                        .clip(shape)
                        .background(Color.White),
                contentAlignment = Alignment.Center,
            ) {
                // A null pairing shows only the progress indicator, and the ip:port line further
                // down is skipped too.
                if (pairing == null) {
                    CircularProgressIndicator(color = ThemeColors.accentColor)
                } else {
                    // The QR bitmap is built at 400 by 400 pixels and remembered keyed on
                    // pairing.address, so it is regenerated only when the address changes, not on
                    // every recomposition.
                    val bitmap = remember(pairing.address) { createQrBitmap(400, 400, pairing.address).asImageBitmap() }
                    Image(
                        bitmap = bitmap,
                        contentDescription = null,
                        modifier = Modifier.size(192.dp),
                    )
                }
            }
            Text(
                text = stringResource(2131689678),
                color = ThemeColors.backgroundColor,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 16.dp),
            )
            Text(
                text = stringResource(2131689780),
                color = ThemeColors.textColor,
                fontSize = 15.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 6.dp),
            )
            Text(
                text = stringResource(2131689677),
                color = ThemeColors.textColor,
                fontSize = 15.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 4.dp),
            )
            // The monospace ip:port line appears only when a pairing exists, matching the QR
            // branch above.
            if (pairing != null) {
                Text(
                    text = "${pairing.ip}:${pairing.port}",
                    color = ThemeColors.textColor,
                    fontSize = 13.sp,
                    fontFamily = FontFamily.Monospace,
                    modifier = Modifier.padding(top = 10.dp),
                )
            }
        }
    }
}
