/*
 * Compose building blocks for the home screen: a modal sheet wrapper, a status row for a geo data
 * source, and a card shown while subscriptions load. SubscriptionStatusItem works out a display
 * name by matching the source's label against subscription ids. It picks a translation key and an
 * icon from the source's state, which is Loading, Error or Loaded. While loading it adds a
 * progress bar and a detail line. All state comes from the caller's arguments, and the only
 * remembered value is the Locale used to format numbers.
 */
package app.dodo.dalnetro.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Error
import androidx.compose.material.icons.rounded.WifiOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.dodo.dalnetro.geo.GeoSource
import app.dodo.dalnetro.geo.GeoSourceError
import app.dodo.dalnetro.geo.GeoSourceLoaded
import app.dodo.dalnetro.geo.GeoSourceLoading
import app.dodo.dalnetro.geo.SettingsIcons
import app.dodo.dalnetro.geo.translateText
import app.dodo.dalnetro.settings.AndroidLanguageHelper
import app.dodo.dalnetro.ui.LocalizedStrings
import app.dodo.dalnetro.ui.ThemeColors
import java.util.Locale

/**
 * Bottom sheet without drag handle that opens fully expanded
 */
@Composable
@OptIn(ExperimentalMaterial3Api::class)
fun ShowTopBar(
    onDismissRequest: () -> Unit,
    content: @Composable () -> Unit
) {
    // The sheet opens fully expanded with no drag handle. Its transparent container leaves the
    // background entirely to the content it hosts.
    ModalBottomSheet(
        onDismissRequest = onDismissRequest,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Color.Transparent,
        dragHandle = null
    ) {
        content()
    }
}

/**
 * Show subscription status in main screen
 * Shows loading state, waiting-for-network state, and loaded/failed state
 */
@Composable
fun SubscriptionStatusItem(
    geoSource: GeoSource,
    allSubscriptions: List<SubscriptionItem>,
    modifier: Modifier = Modifier
) {
    // The language code drives both the string lookup and the number formatting below.
    val currentLanguage = AndroidLanguageHelper.getCurrentLanguage(LocalContext.current).code
    // Keyed on the language code, so the Locale is built again only when the language changes, not
    // on every recomposition.
    val locale = remember(currentLanguage) { Locale.forLanguageTag(currentLanguage) }

    // Find matching subscription from config to get userName
    val subIndex = allSubscriptions.indexOfFirst { it.id == geoSource.label() }
    // A matching id gives the username if it is set, otherwise a numbered fallback. For example, a
    // match at index 2 with an empty username yields the translated "subscription" followed by 3.
    // With no match, the source's key() is used.
    val matchedSubscription = if (subIndex >= 0) {
        val subscription = allSubscriptions[subIndex]
        if (subscription.username.isNotEmpty()) {
            subscription.username
        } else "${translateText("subscription")} ${subIndex + 1}"
    } else {
        // Fallback (custom)
        geoSource.key()
    }

    // Get status text based on state
    val statusKey = when (geoSource) {
        is GeoSourceLoading -> "geoDataLoading"
        is GeoSourceError -> "geoDataWaitingNetwork"
        is GeoSourceLoaded -> if (geoSource.isOnline)
            "geoDataLoaded"
        else
            "geoDataLoadFailed"
    }
    // The when above covers all three states, so statusKey always holds one of four keys. A Loaded
    // source that is not online maps to the load-failed text.
    val statusText = LocalizedStrings.getTranslation(currentLanguage, statusKey)

    Column(
        modifier = modifier
            .fillMaxWidth()
            .semantics { }
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Status indicator
            when (geoSource) {
                is GeoSourceLoading -> {
                    // A 16dp spinner plus the 10dp spacer gives 26dp, which is the start padding
                    // the loading details use to line up under the status text.
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        strokeWidth = 2.dp,
                        color = ThemeColors.greenColor
                    )
                }

                is GeoSourceError -> {
                    // An Error state is shown as waiting for network, not as a failure, which
                    // matches its status key.
                    Icon(
                        imageVector = Icons.Rounded.WifiOff,
                        contentDescription = null,
                        tint = ThemeColors.orangeColor,
                        modifier = Modifier.size(18.dp)
                    )
                }
                is GeoSourceLoaded -> {
                    // Online and not-online Loaded states share the row but differ in both icon
                    // and tint.
                    Icon(
                        imageVector = if (geoSource.isOnline) SettingsIcons.Location()
                        else Icons.Rounded.Error,
                        contentDescription = null,
                        tint = if (geoSource.isOnline) ThemeColors.blueColor
                        else ThemeColors.orangeColor,
                        modifier = Modifier.size(18.dp)
                    )
                }
            }

            Spacer(modifier = Modifier.width(10.dp))
            // In a Row, children without a weight are measured first. The subscription name
            // therefore keeps its width, and the status text takes what is left, wrapping to two
            // lines and then ellipsizing. With fill set to false, a short status does not stretch
            // across the row.
            Text(
                text = statusText,
                color = ThemeColors.getTextColor(),
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f, fill = false)
            )

            // The key() fallback may be blank, and in that case the name and its spacer are left
            // out.
            if (!matchedSubscription.isNullOrBlank()) {
                Spacer(modifier = Modifier.width(10.dp))
                // Subscription name
                Text(
                    text = matchedSubscription,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Normal,
                    color = ThemeColors.getTextColor().copy(alpha = 0.6f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }

        // Loading details
        if (geoSource is GeoSourceLoading && geoSource.loadedLocations > 0) {
            // Details appear only once at least one location is counted, so a loading state with
            // nothing counted shows just the spinner row.
            Spacer(modifier = Modifier.height(6.dp))

            // Copied into a local val so the null and positive checks smart-cast it to a non-null
            // Long below.
            val totalLocations = geoSource.totalLocations
            // Progress bar only when the total is known
            if (totalLocations != null && totalLocations > 0L) {
                // Progress is the loaded/total ratio. For example, 2,500 of 10,000 draws 0.25.
                // With gapSize 0 and an empty stop indicator, only a plain rounded track is drawn.
                LinearProgressIndicator(
                    progress = { geoSource.loadedLocations.toFloat() / totalLocations.toFloat() },
                    modifier = Modifier
                        .padding(start = 26.dp)
                        .fillMaxWidth()
                        .height(3.dp)
                        .clip(RoundedCornerShape(2.dp)),
                    color = ThemeColors.greenColor,
                    trackColor = ThemeColors.getDisabledColor(),
                    strokeCap = StrokeCap.Round,
                    gapSize = 0.dp,
                    drawStopIndicator = {}
                )

                Spacer(modifier = Modifier.height(5.dp))
            }

            // Stage · Loaded / Total · Percentage
            val detailParts = ArrayList<String>()
            val stageText = geoSource.stage
            // An empty or null stage adds nothing, so the line may start directly with the counts.
            if (!stageText.isNullOrEmpty()) {
                detailParts.add(stageText)
            }
            if (totalLocations != null && totalLocations > 0L) {
                // Both counts are formatted with the current locale, so digit grouping follows the
                // selected language.
                detailParts.add(
                    "${SettingsIcons.formatLargeNumber(geoSource.loadedLocations, locale)} / ${
                        SettingsIcons.formatLargeNumber(totalLocations, locale)
                    }"
                )
                // Multiplying before dividing keeps integer precision. For example, 2,500 × 100 /
                // 10,000 = 25, and 1 of 3 truncates to 33. A negative loaded count is lifted to 0
                // first, and a count above the total is capped at 100.
                val percent = if (totalLocations <= 0L) 0
                else (geoSource.loadedLocations.coerceAtLeast(0L) * 100 / totalLocations).toInt()
                    .coerceIn(0, 100)
                detailParts.add("$percent %")
            } else {
                // Without a known total, only the running count is shown, with no percentage.
                detailParts.add(SettingsIcons.formatLargeNumber(geoSource.loadedLocations, locale))
            }

            // The parts are joined with a middle dot. The OpenType "tnum" feature gives digits
            // equal widths, so the line does not jitter as the counts change.
            Text(
                text = detailParts.joinToString(" \u00b7 "),
                fontSize = 12.sp,
                fontWeight = FontWeight.Normal,
                color = ThemeColors.getTextColor().copy(alpha = 0.6f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = TextStyle(fontFeatureSettings = "tnum"),
                modifier = Modifier.padding(start = 26.dp)
            )
        }
    }
}

/**
 * Card shown while subscriptions are being loaded
 */
@Composable
fun LoadingSubscriptionCard(
    modifier: Modifier = Modifier
) {
    // Clip comes before background so the fill respects the 20dp corners. The border repeats the
    // same shape, and padding comes last so the content sits inside the border.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(20.dp))
            .background(
                color = ThemeColors.getSecondaryColor()
            ).border(
                width = 1.dp,
                color = ThemeColors.getRippleColor(),
                shape = RoundedCornerShape(20.dp),
            )
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The spinner and the text both use the theme's background color, drawn on the card's
        // secondary-color fill.
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            strokeWidth = 2.dp,
            color = ThemeColors.getBackgroundColor()
        )

        Spacer(modifier = Modifier.width(10.dp))

        Text(
            text = translateText("loading_subscription"),
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            color = ThemeColors.getBackgroundColor()
        )
    }
}
