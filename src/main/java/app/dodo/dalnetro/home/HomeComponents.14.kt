/*
 * Renders a summary of routing geo data with Jetpack Compose by calling the composer directly.
 * showRoutingGeo is the entry point: it takes a language tag and a KeyRoutingDetails and builds
 * one date formatter. It then shows either a built-in-data line or one card per GeoSite/GeoIP file
 * through showGeoFile, followed by an optional tunnel section whose URL and IP cards come from
 * showLabeledValue. The helpers take the caller's composer, shape and formatter, so they are only
 * called from inside showRoutingGeo's open column. Every W or Z call is closed by a matching p
 * call, in reverse order of opening.
 */
package app.dodo.dalnetro.home

import actions.LambdaDispatch
import android.content.Context
import android.text.format.Formatter
import androidx.compose.foundation.layout.LayoutWeightElement
import androidx.compose.material3.a3_2
import androidx.compose.ui.platform.AndroidCompositionLocals_androidKt
import app.common.Utils
import app.dodo.dalnetro.geo.CachedFile
import app.dodo.dalnetro.geo.KeyRoutingDetails
import app.dodo.dalnetro.ui.ComposeComponents
import app.dodo.dalnetro.ui.LocalizedStrings2
import app.dodo.dalnetro.ui.ThemeColors
import checks.ArgChecks
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import shapes.CornerShape
import shapes.Shapes
import e3.AppUtils

/**
 * The changed argument goes unchanged into the LambdaDispatch stored at the end. The local
 * material mask is what decides skipping and whether the formatter is reused.
 */
fun showRoutingGeo(language: String, geo: KeyRoutingDetails, composer: androidx.compose.runtime.m_2, changed: Int) {
    val restartedGroup = composer as androidx.compose.runtime.t
    restartedGroup.X(-75524110)
    val material = changed
        // Each argument adds a two-bit pattern, chosen by what restartedGroup.g returns. Language
        // sets 4 or 2 inside mask 0xe, and geo sets 32 or 16. Both are ORed onto whatever bits the
        // caller passed in changed.
        or (if (restartedGroup.g(language)) 4 else 2)
        or (if (restartedGroup.g(geo)) 32 else 16)
    // 0x13 keeps bit 0 plus the low bit of each argument's pattern. With changed = 0 and g false
    // for both, material = 2 | 16 = 18, and 18 and 0x13 = 18, so the body is skipped if B() is
    // also true. If g is true for language, material = 4 | 16 = 20, and 20 and 0x13 = 16, so the
    // body runs.
    if ((material and 0x13) == 18 && restartedGroup.B()) {
        restartedGroup.R()
    } else {
        val context = restartedGroup.k(AndroidCompositionLocals_androidKt.b) as Context
        // Date formatter is remembered and rebuilt only when the language changes
        restartedGroup.W(-56302893)
        // invalid is true exactly when the language pattern is 4, so the cached formatter is
        // replaced whenever the language check reports true. The other test rebuilds it when L()
        // returns the l_2.a sentinel.
        val invalid = (material and 0xe) == 4
        var hasMemo = restartedGroup.L()
        if (invalid || hasMemo == androidx.compose.runtime.l_2.a) {
            // Uses a MEDIUM date with a SHORT time, in the language's locale and the device zone.
            // The zone is fixed when the formatter is built, so a later zone change only takes
            // effect after a rebuild triggered by the language test or the sentinel.
            hasMemo = DateTimeFormatter
                .ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
                .withLocale(Locale.forLanguageTag(language))
                .withZone(ZoneId.systemDefault())
            restartedGroup.g0(hasMemo)
        }
        val formatter = hasMemo as DateTimeFormatter
        restartedGroup.p(false)
        // cornerSize (12) is used for the card shape and again as the size argument of H0_2.c
        // before the tunnel header.
        val cornerSize = 12f
        val shape = Shapes.rounded(cornerSize)
        val arrangement = androidx.compose.foundation.layout.j_2.a
        val spacing = 8f
        val spacedBy = androidx.compose.foundation.layout.g(spacing)
        val horizontalAlignment = androidx.compose.ui.c_2.q
        // The outer column policy spaces children by 8 with the shared horizontalAlignment; the
        // tunnel column is rebuilt with the same two values.
        val columnPolicy = androidx.compose.foundation.layout.A_2.a(spacedBy, horizontalAlignment, restartedGroup, 6)
        val compoundKey = restartedGroup.P
        val localMap = restartedGroup.m()
        val modifier = androidx.compose.ui.q.a
        val materialized = androidx.compose.ui.a_2.c(restartedGroup, modifier)
        val nodeFactory = androidx.compose.ui.node.m_2.b
        restartedGroup.Z()
        if (restartedGroup.O) {
            restartedGroup.l(nodeFactory)
        } else {
            restartedGroup.j0()
        }
        val setMeasurePolicy = androidx.compose.ui.node.m_2.f
        androidx.compose.runtime.b_2.w(restartedGroup, setMeasurePolicy, columnPolicy)
        val setLocalMap = androidx.compose.ui.node.m_2.e
        androidx.compose.runtime.b_2.w(restartedGroup, setLocalMap, localMap)
        val setCompoundKey = androidx.compose.ui.node.m_2.g
        // insertNode runs on the O branch, or whenever the value from L() no longer equals
        // compoundKey; an unchanged key skips it.
        if (restartedGroup.O || restartedGroup.L() != compoundKey) {
            Utils.insertNode(compoundKey, restartedGroup, compoundKey, setCompoundKey)
        }
        val setModifier = androidx.compose.ui.node.m_2.d
        androidx.compose.runtime.b_2.w(restartedGroup, setModifier, materialized)
        restartedGroup.W(602047199)
        val geositeFile = geo.geosite
        val geoipFile = geo.geoip
        // The geo and DNS fields are read once into locals, so each null test and the later calls
        // see the same values.
        val hasGeos = geositeFile != null || geoipFile != null
        val remoteDnsIp = geo.remoteDnsIp
        val remoteDnsUrl = geo.remoteDnsUrl
        val remoteDnsType = geo.remoteDnsType

        // GeoSite/GeoIP row
        if (!hasGeos) {
            // With neither file present, this single built-in-data line replaces the cards. With
            // at least one file the line is omitted and only the present files get cards, GeoSite
            // before GeoIP.
            TitleSubtitleText(
                title = "GeoSite / GeoIP",
                subtitle = LocalizedStrings2.translate(language, "routingBuiltInGeoData"),
                composer = restartedGroup,
                changed = 6
            )
        }
        // Each optional element sits between its own W key and a p(false). The pair is emitted
        // even when the element is skipped, so the sequence of brackets is the same for every
        // combination of null fields.
        restartedGroup.p(false)

        restartedGroup.W(602050852)
        if (geositeFile != null) {
            showGeoFile(
                shape = shape,
                context = context,
                language = language,
                fmt = formatter,
                label = "GeoSite",
                file = geositeFile,
                composer = restartedGroup
            )
        }
        restartedGroup.p(false)
        restartedGroup.W(602052610)
        if (geoipFile != null) {
            showGeoFile(
                shape = shape,
                context = context,
                language = language,
                fmt = formatter,
                label = "GeoIP",
                file = geoipFile,
                composer = restartedGroup
            )
        }
        restartedGroup.p(false)
        // This p(true) pairs with the Z() that opened the outer column, so everything in the
        // tunnel block is emitted after that column is closed.
        restartedGroup.p(true)

        // The tunnel section appears if any one of type, URL or IP is non-null. For example, with
        // only remoteDnsIp set, the header and a single IP card are shown.
        val hasDns = remoteDnsType != null || remoteDnsUrl != null || remoteDnsIp != null

        // Tunnel row
        if (hasDns) {
            androidx.compose.foundation.layout.c_2.g(
                restartedGroup,
                androidx.compose.foundation.layout.H0_2.c(modifier, cornerSize)
            )
            ComposeComponents.SectionHeader(
                text = LocalizedStrings2.translate(language, "routingTunnel"),
                composer = restartedGroup,
                changed = 0
            )
            // The tunnel content gets its own column node, built the same way as the outer one and
            // reusing nodeFactory and the setter values fetched earlier.
            val dnsColumnPolicy = androidx.compose.foundation.layout.A_2.a(
                androidx.compose.foundation.layout.g(spacing),
                horizontalAlignment, restartedGroup, 6
            )
            val dnsCompoundKey = restartedGroup.P
            val dnsLocalMap = restartedGroup.m()
            val dnsMaterialized = androidx.compose.ui.a_2.c(restartedGroup, modifier)
            restartedGroup.Z()
            if (restartedGroup.O) {
                restartedGroup.l(nodeFactory)
            } else {
                restartedGroup.j0()
            }
            androidx.compose.runtime.b_2.w(restartedGroup, setMeasurePolicy, dnsColumnPolicy)
            androidx.compose.runtime.b_2.w(restartedGroup, setLocalMap, dnsLocalMap)
            if (restartedGroup.O || restartedGroup.L() != dnsCompoundKey) {
                Utils.insertNode(dnsCompoundKey, restartedGroup, dnsCompoundKey, setCompoundKey)
            }
            androidx.compose.runtime.b_2.w(restartedGroup, setModifier, dnsMaterialized)
            restartedGroup.W(602063063)
            // The DNS type is shown as plain title and subtitle text, while the URL and IP go into
            // bordered cards through showLabeledValue.
            if (remoteDnsType != null) {
                TitleSubtitleText(
                    title = LocalizedStrings2.translate(language, "routingRemoteDNSType"),
                    subtitle = remoteDnsType,
                    composer = restartedGroup,
                    changed = 0
                )
            }
            restartedGroup.p(false)
            restartedGroup.W(602065780)
            if (remoteDnsUrl != null) {
                showLabeledValue(
                    shape = shape,
                    label = LocalizedStrings2.translate(language, "routingRemoteDNSURL"),
                    value = remoteDnsUrl,
                    composer = restartedGroup
                )
            }
            restartedGroup.p(false)
            restartedGroup.W(602068371)
            if (remoteDnsIp != null) {
                showLabeledValue(
                    shape = shape,
                    label = LocalizedStrings2.translate(language, "routingRemoteDNSIP"),
                    value = remoteDnsIp,
                    composer = restartedGroup
                )
            }
            restartedGroup.p(false)
            // Closes the tunnel column. Like its Z(), this call runs only when hasDns holds, so
            // the pair stays balanced.
            restartedGroup.p(true)
        }
    }
    // When restartedGroup.t() returns a scope, a LambdaDispatch is stored in scope.d carrying the
    // original language, geo and changed plus tag 9. When it returns null, nothing is stored.
    val scope = restartedGroup.t()
    if (scope != null) {
        scope.d = LambdaDispatch(language, geo, changed, 9)
    }
}

/**
 * Draws one geo file card: a column whose first row holds the label and the size, followed by the
 * file URL and, when known, the save time. fmt comes from the caller, so its locale and zone
 * follow showRoutingGeo's language.
 */
fun showGeoFile(
    shape: CornerShape,
    context: Context,
    language: String,
    fmt: DateTimeFormatter,
    label: String,
    file: CachedFile,
    composer: androidx.compose.runtime.m_2
) {
    val columnComposer = composer as androidx.compose.runtime.t
    columnComposer.W(-1987448505)
    // Card: clipped rounded background with a 1dp border and inner padding
    val column = androidx.compose.foundation.layout.c_2.y(
        androidx.compose.foundation.s.i(
            androidx.compose.foundation.s.g(
                androidx.compose.ui.draw.h_2.b(androidx.compose.foundation.layout.H0_2.a, shape),
                ThemeColors.disabledColor,
                androidx.compose.ui.graphics.A_2.a
            ),
            1f,
            ThemeColors.ghostWhite,
            shape
        ),
        12f, 11f
    )
    val columnPolicy = androidx.compose.foundation.layout.A_2.a(
        androidx.compose.foundation.layout.j_2.c,
        androidx.compose.ui.c_2.q, columnComposer, 0
    )
    val columnKey = columnComposer.P
    val columnLocals = columnComposer.m()
    val columnModifier = androidx.compose.ui.a_2.c(columnComposer, column)
    val nodeFactory = androidx.compose.ui.node.m_2.b
    columnComposer.Z()
    if (columnComposer.O) {
        columnComposer.l(nodeFactory)
    } else {
        columnComposer.j0()
    }
    val setMeasurePolicy = androidx.compose.ui.node.m_2.f
    androidx.compose.runtime.b_2.w(columnComposer, setMeasurePolicy, columnPolicy)
    val setLocalMap = androidx.compose.ui.node.m_2.e
    androidx.compose.runtime.b_2.w(columnComposer, setLocalMap, columnLocals)
    val setCompoundKey = androidx.compose.ui.node.m_2.g
    if (columnComposer.O || columnComposer.L() != columnKey) {
        Utils.insertNode(columnKey, columnComposer, columnKey, setCompoundKey)
    }
    val setModifier = androidx.compose.ui.node.m_2.d
    androidx.compose.runtime.b_2.w(columnComposer, setModifier, columnModifier)
    // The inner row aligns its two texts by verticalAlignment. The label's
    // LayoutWeightElement(1.0f, true) gives it the remaining width, which pushes the size text to
    // the row's end.
    val verticalAlignment = androidx.compose.ui.c_2.o
    val rowPolicy = androidx.compose.foundation.layout.C0_2.a(
        androidx.compose.foundation.layout.j_2.a,
        verticalAlignment, columnComposer, 48
    )
    val rowKey = columnComposer.P
    val rowLocals = columnComposer.m()
    val row = androidx.compose.ui.q.a
    val rowModifier = androidx.compose.ui.a_2.c(columnComposer, row)
    columnComposer.Z()
    if (columnComposer.O) {
        columnComposer.l(nodeFactory)
    } else {
        columnComposer.j0()
    }
    androidx.compose.runtime.b_2.w(columnComposer, setMeasurePolicy, rowPolicy)
    androidx.compose.runtime.b_2.w(columnComposer, setLocalMap, rowLocals)
    if (columnComposer.O || columnComposer.L() != rowKey) {
        Utils.insertNode(rowKey, columnComposer, rowKey, setCompoundKey)
    }
    androidx.compose.runtime.b_2.w(columnComposer, setModifier, rowModifier)
    val textColor = ThemeColors.backgroundColor
    val fontSize = AppUtils.sp(14)
    val fontWeight = androidx.compose.ui.text.font.v_2.l
    if (!(1.0f > 0.0)) {
        ArgChecks.illegalArgument("invalid weight; must be greater than zero")
    }
    a3_2.b(
        label, LayoutWeightElement(1.0f, true), textColor, fontSize, null,
        fontWeight, null, 0L, null, null, 0L,
        0, false, 0, 0, null, null, columnComposer, 199686, 0, 131024
    )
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
    a3_2.b(
        sizeText, null, textColor2, AppUtils.sp(13), null,
        androidx.compose.ui.text.font.v_2.k, null, 0L, null, null, 0L,
        0, false, 0, 0, null, null, columnComposer, 199680, 0, 131026
    )
    // Closes the label and size row; the URL and save time that follow stack beneath it in the
    // card's column.
    columnComposer.p(true)
    androidx.compose.foundation.layout.c_2.g(
        columnComposer,
        androidx.compose.foundation.layout.H0_2.c(row, 5f)
    )
    a3_2.b(
        file.url, null, ThemeColors.textColor, AppUtils.sp(11), null,
        null, androidx.compose.ui.text.font.i_2.h, 0L, null, null, 0L,
        2, false, 3, 0, null, null, columnComposer, 3072, 3120,
        120754
    )
    // savedAt is treated as epoch milliseconds, so 0 would format as the epoch moment in the zone
    // held by fmt. When it is null, both the 4f element and the saved line are left out, but the
    // W/p(false) bracket is still emitted.
    val savedAt = file.savedAt
    columnComposer.W(431937856)
    if (savedAt != null) {
        val savedMillis = savedAt.toLong()
        androidx.compose.foundation.layout.c_2.g(
            columnComposer,
            androidx.compose.foundation.layout.H0_2.c(row, 4f)
        )
        // The text is the translated label, then a colon and space, then the formatted time.
        a3_2.b(
            Utils.concat3(
                LocalizedStrings2.translate(language, "routingFileSaved"), ": ",
                fmt.format(Instant.ofEpochMilli(savedMillis))
            ),
            null, ThemeColors.textColor, AppUtils.sp(11), null,
            androidx.compose.ui.text.font.v_2.j, null, 0L, null, null, 0L,
            0, false, 0, 0, null, null, columnComposer, 199680, 0,
            131026
        )
    }
    // The closing calls unwind in reverse order: first the savedAt bracket, then the card column,
    // then the W group opened at the top.
    columnComposer.p(false)
    columnComposer.p(true)
    columnComposer.p(false)
}

/**
 * Draws a bordered card with a small label above a value, using the same card shape and padding as
 * showGeoFile; it is used for the remote DNS URL and IP.
 */
fun showLabeledValue(
    shape: CornerShape,
    label: String,
    value: String,
    composer: androidx.compose.runtime.m_2
) {
    val cardComposer = composer as androidx.compose.runtime.t
    cardComposer.W(47508803)
    // Card: clipped rounded background with a 1dp border and inner padding
    val card = androidx.compose.foundation.layout.c_2.y(
        androidx.compose.foundation.s.i(
            androidx.compose.foundation.s.g(
                androidx.compose.ui.draw.h_2.b(androidx.compose.foundation.layout.H0_2.a, shape),
                ThemeColors.disabledColor,
                androidx.compose.ui.graphics.A_2.a
            ),
            1f,
            ThemeColors.ghostWhite,
            shape
        ),
        12f, 11f
    )
    val columnPolicy = androidx.compose.foundation.layout.A_2.a(
        androidx.compose.foundation.layout.j_2.c,
        androidx.compose.ui.c_2.q, cardComposer, 0
    )
    val compoundKey = cardComposer.P
    val localMap = cardComposer.m()
    val materialized = androidx.compose.ui.a_2.c(cardComposer, card)
    val nodeFactory = androidx.compose.ui.node.m_2.b
    cardComposer.Z()
    if (cardComposer.O) {
        cardComposer.l(nodeFactory)
    } else {
        cardComposer.j0()
    }
    androidx.compose.runtime.b_2.w(cardComposer, androidx.compose.ui.node.m_2.f, columnPolicy)
    androidx.compose.runtime.b_2.w(cardComposer, androidx.compose.ui.node.m_2.e, localMap)
    val setCompoundKey = androidx.compose.ui.node.m_2.g
    if (cardComposer.O || cardComposer.L() != compoundKey) {
        Utils.insertNode(compoundKey, cardComposer, compoundKey, setCompoundKey)
    }
    androidx.compose.runtime.b_2.w(cardComposer, androidx.compose.ui.node.m_2.d, materialized)
    a3_2.b(
        label, null, ThemeColors.textColor, AppUtils.sp(11), null,
        androidx.compose.ui.text.font.v_2.k, null, 0L, null, null, 0L,
        0, false, 0, 0, null, null, cardComposer, 199680, 0, 131026
    )
    androidx.compose.foundation.layout.c_2.g(
        cardComposer,
        androidx.compose.foundation.layout.H0_2.c(androidx.compose.ui.q.a, 3f)
    )
    // The value is drawn in backgroundColor at 12 sp, one step larger than the 11 sp label, with
    // the 3f element between them.
    a3_2.b(
        value, null, ThemeColors.backgroundColor, AppUtils.sp(12), null,
        null, androidx.compose.ui.text.font.i_2.h, 0L, null, null, 0L,
        2, false, 3, 0, null, null, cardComposer, 3072, 3120, 120754
    )
    cardComposer.p(true)
    // p(true) closes the card column and p(false) closes the W group opened at the start, the same
    // ending as showGeoFile.
    cardComposer.p(false)
}
