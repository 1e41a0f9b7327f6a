/*
 * Renders a summary of routing geo data with Jetpack Compose.
 * showRoutingGeo is the entry point: it takes a language tag and a KeyRoutingDetails and builds
 * one date formatter. It then shows either a built-in-data line or one card per GeoSite/GeoIP file
 * through showGeoFile, followed by an optional tunnel section whose URL and IP cards come from
 * showLabeledValue. The helpers take the caller's shape and formatter, so they are only
 * called from inside showRoutingGeo's column.
 */
package app.dodo.dalnetro.home

import android.content.Context
import android.text.format.Formatter
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.common.Utils
import app.dodo.dalnetro.geo.CachedFile
import app.dodo.dalnetro.geo.KeyRoutingDetails
import app.dodo.dalnetro.ui.ComposeComponents
import app.dodo.dalnetro.ui.LocalizedStrings2
import app.dodo.dalnetro.ui.ThemeColors
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

/**
 * The language decides whether the formatter is reused.
 */
@Composable
fun showRoutingGeo(language: String, geo: KeyRoutingDetails) {
    run {
        val context = LocalContext.current
        // Date formatter is remembered and rebuilt only when the language changes
        val formatter = remember(language) {
            // Uses a MEDIUM date with a SHORT time, in the language's locale and the device zone.
            // The zone is fixed when the formatter is built, so a later zone change only takes
            // effect after a rebuild triggered by the language test or the sentinel.
            DateTimeFormatter
                .ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
                .withLocale(Locale.forLanguageTag(language))
                .withZone(ZoneId.systemDefault())
        }
        // cornerSize (12) is used for the card shape and again as the size argument of H0_2.c
        // before the tunnel header.
        val cornerSize = 12f
        val shape = RoundedCornerShape(cornerSize.dp)
        val spacing = 8f
        // The outer column policy spaces children by 8 with the shared horizontalAlignment; the
        // tunnel column is rebuilt with the same two values.
        Column(verticalArrangement = Arrangement.spacedBy(spacing.dp)) {
        val geositeFile = geo.geosite
        val geoipFile = geo.geoip
        // The geo and DNS fields are read once into locals, so each null test and the later calls
        // see the same values.
        val hasGeos = geositeFile != null || geoipFile != null

        // GeoSite/GeoIP row
        if (!hasGeos) {
            // With neither file present, this single built-in-data line replaces the cards. With
            // at least one file the line is omitted and only the present files get cards, GeoSite
            // before GeoIP.
            TitleSubtitleText(
                title = "GeoSite / GeoIP",
                subtitle = LocalizedStrings2.translate(language, "routingBuiltInGeoData"),
            )
        }
        if (geositeFile != null) {
            showGeoFile(
                shape = shape,
                context = context,
                language = language,
                fmt = formatter,
                label = "GeoSite",
                file = geositeFile,
            )
        }
        if (geoipFile != null) {
            showGeoFile(
                shape = shape,
                context = context,
                language = language,
                fmt = formatter,
                label = "GeoIP",
                file = geoipFile,
            )
        }
        }
        val remoteDnsIp = geo.remoteDnsIp
        val remoteDnsUrl = geo.remoteDnsUrl
        val remoteDnsType = geo.remoteDnsType

        // The tunnel section appears if any one of type, URL or IP is non-null. For example, with
        // only remoteDnsIp set, the header and a single IP card are shown.
        val hasDns = remoteDnsType != null || remoteDnsUrl != null || remoteDnsIp != null

        // Tunnel row
        if (hasDns) {
            Spacer(Modifier.height(cornerSize.dp))
            ComposeComponents.SectionHeader(LocalizedStrings2.translate(language, "routingTunnel"))
            // The tunnel content gets its own column, spaced like the outer one.
            Column(verticalArrangement = Arrangement.spacedBy(spacing.dp)) {
            // The DNS type is shown as plain title and subtitle text, while the URL and IP go into
            // bordered cards through showLabeledValue.
            if (remoteDnsType != null) {
                TitleSubtitleText(
                    title = LocalizedStrings2.translate(language, "routingRemoteDNSType"),
                    subtitle = remoteDnsType,
                )
            }
            if (remoteDnsUrl != null) {
                showLabeledValue(
                    shape = shape,
                    label = LocalizedStrings2.translate(language, "routingRemoteDNSURL"),
                    value = remoteDnsUrl,
                )
            }
            if (remoteDnsIp != null) {
                showLabeledValue(
                    shape = shape,
                    label = LocalizedStrings2.translate(language, "routingRemoteDNSIP"),
                    value = remoteDnsIp,
                )
            }
            }
        }
    }
}

/**
 * Draws one geo file card: a column whose first row holds the label and the size, followed by the
 * file URL and, when known, the save time. fmt comes from the caller, so its locale and zone
 * follow showRoutingGeo's language.
 */
@Composable
fun showGeoFile(
    shape: Shape,
    context: Context,
    language: String,
    fmt: DateTimeFormatter,
    label: String,
    file: CachedFile,
) {
    // Card: clipped rounded background with a 1dp border and inner padding
    Column(
        Modifier.fillMaxWidth().clip(shape).background(ThemeColors.disabledColor)
            .border(1.dp, ThemeColors.ghostWhite, shape).padding(12.dp, 11.dp)
    ) {
    // The inner row aligns its two texts by verticalAlignment. The label's
    // LayoutWeightElement(1.0f, true) gives it the remaining width, which pushes the size text to
    // the row's end.
    Row(verticalAlignment = Alignment.CenterVertically) {
    val textColor = ThemeColors.backgroundColor
    Text(label, Modifier.weight(1.0f, true), color = textColor, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    val sizeBytes = file.sizeBytes
    // A null size shows the translated not-loaded text. Otherwise sizeBytes is converted with
    // toLong and formatted by Formatter.formatShortFileSize; for example, 2048 bytes becomes a
    // short kilobyte string in the context's locale.
    val sizeText: String = if (sizeBytes == null) {
        LocalizedStrings2.translate(language, "routingNotLoadedYet")
    } else {
        Formatter.formatShortFileSize(context, sizeBytes.toLong())
            ?: LocalizedStrings2.translate(language, "routingNotLoadedYet")
    }
    // The colour test re-reads file.sizeBytes instead of the local, but both name the same
    // property, so orangeColor always goes with the not-loaded text.
    val textColor2 = if (file.sizeBytes == null) ThemeColors.orangeColor else ThemeColors.textColor
    Text(sizeText, color = textColor2, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    // Closes the label and size row; the URL and save time that follow stack beneath it in the
    // card's column.
    }
    Spacer(Modifier.height(5.dp))
    Text(file.url, color = ThemeColors.textColor, fontSize = 11.sp, fontFamily = FontFamily.Monospace,
        overflow = TextOverflow.Ellipsis, maxLines = 3)
    // savedAt is treated as epoch milliseconds, so 0 would format as the epoch moment in the zone
    // held by fmt. When it is null, both the 4f element and the saved line are left out.
    val savedAt = file.savedAtMillis
    if (savedAt != null) {
        val savedMillis = savedAt.toLong()
        Spacer(Modifier.height(4.dp))
        // The text is the translated label, then a colon and space, then the formatted time.
        Text(
            Utils.concat3(
                LocalizedStrings2.translate(language, "routingFileSaved"), ": ",
                fmt.format(Instant.ofEpochMilli(savedMillis))
            ),
            color = ThemeColors.textColor, fontSize = 11.sp, fontWeight = FontWeight.Medium,
        )
    }
    }
}

/**
 * Draws a bordered card with a small label above a value, using the same card shape and padding as
 * showGeoFile; it is used for the remote DNS URL and IP.
 */
@Composable
fun showLabeledValue(
    shape: Shape,
    label: String,
    value: String,
) {
    // Card: clipped rounded background with a 1dp border and inner padding
    Column(
        Modifier.fillMaxWidth().clip(shape).background(ThemeColors.disabledColor)
            .border(1.dp, ThemeColors.ghostWhite, shape).padding(12.dp, 11.dp)
    ) {
    Text(label, color = ThemeColors.textColor, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
    Spacer(Modifier.height(3.dp))
    // The value is drawn in backgroundColor at 12 sp, one step larger than the 11 sp label, with
    // the 3f element between them.
    Text(value, color = ThemeColors.backgroundColor, fontSize = 12.sp, fontFamily = FontFamily.Monospace,
        overflow = TextOverflow.Ellipsis, maxLines = 3)
    }
}
