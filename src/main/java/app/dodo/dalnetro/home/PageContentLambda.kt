/*
 * Renders several composable bodies from one class, choosing the body by kind: a subscription
 * status item, a language picker, a geo info section, copy-link button content, a page of app
 * title, version and developer rows, a privacy page, and a pair of proxy mode cards. Each body
 * casts p1, p2 and p3 to a scope, the composer and an Int of flag bits, then casts primary and
 * secondary to the inputs its kind expects, so pairing a kind with the wrong objects throws
 * ClassCastException. Containers are opened through one repeated sequence of composer calls and
 * closed by p(true) in reverse order of opening, while groups opened with W are closed by
 * p(false). Click callbacks are rebuilt only when a change check fires or L() returns l_2.a;
 * otherwise the value read back from L() is reused.
 */
package app.dodo.dalnetro.home

import actions.MessageComposable
import androidx.compose.foundation.layout.A_2
import androidx.compose.foundation.layout.C0_2
import androidx.compose.foundation.layout.FillElement
import androidx.compose.foundation.layout.H0_2
import androidx.compose.foundation.layout.LayoutWeightElement
import androidx.compose.foundation.layout.c_2
import androidx.compose.foundation.layout.j_2
import androidx.compose.foundation.layout.q
import androidx.compose.foundation.s
import androidx.compose.material3.S_2
import androidx.compose.material3.a3_2
import androidx.compose.runtime.b_2
import androidx.compose.runtime.t
import androidx.compose.ui.a_2
import androidx.compose.ui.graphics.vector.E_2
import androidx.compose.ui.graphics.vector.e_2
import androidx.compose.ui.node.m_2
import androidx.compose.ui.node.n_2
import androidx.compose.ui.text.font.v_2
import app.dodo.dalnetro.geo.AppUiHelpers
import app.dodo.dalnetro.geo.GeoInfo
import app.dodo.dalnetro.geo.GeoSource
import app.dodo.dalnetro.geo.GeoUtils
import app.dodo.dalnetro.geo.SettingsComposables
import app.dodo.dalnetro.geo.UiUtils
import app.dodo.dalnetro.settings.LanguageOption
import app.dodo.dalnetro.settings.LocalizedParagraphs
import app.dodo.dalnetro.settings.ManualGlobalProxyToggle
import app.dodo.dalnetro.settings.PrivacyPolicyText
import app.dodo.dalnetro.settings.SettingsSingletons
import app.dodo.dalnetro.settings.SupportedLanguages
import app.dodo.dalnetro.settings.VersionLabels
import app.dodo.dalnetro.settings.notificationsSettingsPage
import app.dodo.dalnetro.ui.LocalizedStrings2
import app.dodo.dalnetro.ui.PageModifiers
import app.dodo.dalnetro.ui.ThemeColors
import app.dodo.dalnetro.ui.visibleLocal
import checks.Preconditions
import icons.GeodataIcons
import icons.RouteIconCache
import icons.VectorIcons
import app.common.Utils
import app.profile.ProfileMigrator
import app.routing.SmartRouting
import shapes.Shapes
import text.StringHelpers
import e3.AppUtils
import java.util.Locale

/**
 * The body rendered is chosen by kind in invoke, and primary and secondary carry its inputs. Kind
 * 0 takes a state holder whose value is a GeoSource, plus a HomeState2. Kind 1 takes a Function1
 * plus the current LanguageOption. Kind 2 takes a String plus a GeoInfo. Kind 3 takes a Boolean
 * state holder plus a language String. Kind 4 takes a version String plus a language String. Kind
 * 5 takes a language String plus a no-argument callback. Any other kind takes a Boolean state
 * holder plus a SmartRouting.
 */
class PageContentLambda(
    val kind: Int,
    val primary: Any?,
    val secondary: Any?,
) : Function3<Any?, Any?, Any?, Any?> {
    /**
     * Builds a kind 6 instance with the arguments swapped into place. No branch matches 6, so
     * invoke takes the else branch, which reads primary as the Boolean state holder and secondary
     * as the router.
     */
    constructor(secondary: SmartRouting, primary: androidx.compose.runtime.n0_2) : this(6, primary, secondary)

    /**
     * Always returns Unit. Each branch casts p1 to its own scope type, p2 to the composer and p3
     * to a Number whose Int value holds flag bits.
     */
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        val backgroundShape = androidx.compose.ui.graphics.A_2.a
        // Kind 1 and the else branch compare the value returned by L() with this l_2.a value; on
        // equality a fresh callback object is built and passed to g0.
        val composerEmpty = androidx.compose.runtime.l_2.a
        val modifierCompanion = androidx.compose.ui.q.a
        val unit = Unit
        when (kind) {
            0 -> run {
                val scope = p1 as androidx.compose.animation.K_2
                val composer = p2 as androidx.compose.runtime.m_2
                val flags = (p3 as Number).toInt()

                // Nothing is emitted when the state value is null, so the status item appears only
                // for a non-null GeoSource.
                val value = (primary as androidx.compose.runtime.n0_2).value as GeoSource?
                if (value != null) {
                    val subscriptions = (secondary as HomeState2).subscriptions
                    // c_2.B receives padding 6 in its first and third numeric slots and 12 and 0
                    // in the second and fourth; the trailing 8 is passed through unchanged.
                    val padding = 6f
                    HomeComponents.SubscriptionStatusItem(
                        value,
                        subscriptions,
                        c_2.B(modifierCompanion, padding, 12f, padding, 0f, 8),
                        composer,
                        0,
                    )
                }
                return unit
            }

            1 -> run {
                val sheetScope = p1 as androidx.compose.foundation.layout.D_2
                val composer = p2 as androidx.compose.runtime.m_2
                val flags = (p3 as Number).toInt()
                // The mask 0x11 keeps bits 0 and 4, and the test holds only when bit 4 is set and
                // bit 0 is clear. For example, 16 and 18 pass (18 and 0x11 = 16), while 17 gives
                // 17 and 0 gives 0. Only then is impl.B() consulted; when it returns true,
                // impl.R() runs and the branch returns before emitting anything.
                if ((flags and 0x11) == 16) {
                    val impl = composer as t
                    if (impl.B()) {
                        impl.R()
                        return unit
                    }
                }

                val fillMax: FillElement = H0_2.a
                val fillModifier = c_2.s(fillMax)
                val padH = 16f
                val padV = 8f
                val padBottom = 24f
                // The heading column's modifier is c_2.s over H0_2.a, followed by c_2.A with padH
                // 16, padV 8, padH 16 and padBottom 24, in that order.
                val paddedModifier = c_2.A(fillModifier, padH, padV, padH, padBottom)
                val centerVertically = androidx.compose.ui.c_2.r
                val onSelect = primary as Function1<*, *>
                val current = secondary as LanguageOption
                val columnArrangement = j_2.c
                // The outer column's measure value comes from j_2.c with the alignment c_2.r, and
                // 48 is passed as the last argument.
                val columnMeasure = A_2.a(columnArrangement, centerVertically, composer, 48)
                val composerRaw = composer as t
                // Every container in this file opens in the same order. First the hash P and the
                // map from m() are read, and the modifier goes through a_2.c. Then Z() is called,
                // followed by l(applier) when O is true or j0() otherwise. The measure, map and
                // modifier are then handed to b_2.w through m_2.f, m_2.e and m_2.d. The P captured
                // here is the value compared with L() further down.
                val compositeKeyHash = composerRaw.P
                val currentCompositionLocalMap = composerRaw.m()
                val materialized = a_2.c(composer, paddedModifier)
                // Evaluates n_2.d only for its side effects; the result is discarded.
                n_2.d.javaClass
                val applier = m_2.b
                composerRaw.Z()
                if (composerRaw.O) {
                    composerRaw.l(applier)
                } else {
                    composerRaw.j0()
                }
                val setMeasure = m_2.f
                b_2.w(composer, setMeasure, columnMeasure)
                val setMap = m_2.e
                b_2.w(composer, setMap, currentCompositionLocalMap)
                val setKeyBlock = m_2.g
                // Utils.insertNode runs when O is true or when L() differs from the hash captured
                // before Z(); otherwise it is skipped.
                if (composerRaw.O || composerRaw.L() != compositeKeyHash) {
                    Utils.insertNode(compositeKeyHash, composerRaw, compositeKeyHash, setKeyBlock)
                }
                val setModifier = m_2.d
                b_2.w(composer, setModifier, materialized)

                // The heading text comes from translateText with "select_language" and is passed
                // with ThemeColors.getBackgroundColor(), packIntToLong(16) and v_2.l. The trailing
                // integers are passed through as given.
                a3_2.b(
                    SettingsComposables.translateText("select_language", composer),
                    null,
                    ThemeColors.getBackgroundColor(),
                    AppUtils.packIntToLong(16),
                    null,
                    v_2.l,
                    null,
                    0L,
                    null,
                    null,
                    0L,
                    0,
                    false,
                    0,
                    0,
                    null,
                    null,
                    composer,
                    199680,
                    0,
                    131026,
                )

                // padSmall 12 is used both for this gap and, later, as the corner size given to
                // Shapes.rounded for each flag pill.
                val padSmall = 12f
                c_2.g(composer, H0_2.c(modifierCompanion, padSmall))

                // The option list sits in a second container nested inside the heading column. It
                // uses PageModifiers.content over the fill modifier, with j_2.c and c_2.q, and
                // opens with the same applier and m_2 setters as the heading column.
                val listModifier = PageModifiers.content(fillMax, 0f, 5)
                val columnMeasure2 = A_2.a(columnArrangement, androidx.compose.ui.c_2.q, composer, 0)
                val compositeKeyHash2 = composerRaw.P
                val currentCompositionLocalMap2 = composerRaw.m()
                val materialized2 = a_2.c(composer, listModifier)
                composerRaw.Z()
                if (composerRaw.O) {
                    composerRaw.l(applier)
                } else {
                    composerRaw.j0()
                }
                b_2.w(composer, setMeasure, columnMeasure2)
                b_2.w(composer, setMap, currentCompositionLocalMap2)
                if (composerRaw.O || composerRaw.L() != compositeKeyHash2) {
                    Utils.insertNode(compositeKeyHash2, composerRaw, compositeKeyHash2, setKeyBlock)
                }
                b_2.w(composer, setModifier, materialized2)

                // The -1392993119 group wraps the whole loop and is closed by the first p(false)
                // after it. Each iteration opens and closes its own inner groups and containers.
                composerRaw.W(-1392993119)
                var index = 0
                // Options appear in the order SupportedLanguages.all yields them, and index counts
                // how many have been visited.
                for (option in SupportedLanguages.all) {
                    val previousIndex = index
                    index++
                    if (previousIndex < 0) {
                        kotlin.collections.o_2.U()
                        throw NullPointerException()
                    }
                    // Every element is cast to LanguageOption, so an element of any other type
                    // throws ClassCastException here.
                    option as LanguageOption
                    composerRaw.W(-1392992643)
                    // The q.a element, built from H0_2.c(H0_2.a, 1f) and filled with
                    // ThemeColors.getDividerColor(), comes before every option except the first.
                    // For example, three options get two of them, one between each pair.
                    if (previousIndex > 0) {
                        q.a(
                            s.g(
                                H0_2.c(H0_2.a, 1f),
                                ThemeColors.getDividerColor(),
                                backgroundShape,
                            ),
                            composer,
                            0,
                        )
                    }
                    composerRaw.p(false)

                    // H0_2.e receives 56f, with 0f and 2 passed through as given.
                    val rowModifier = H0_2.e(H0_2.a, 56f, 0f, 2)
                    composerRaw.W(674201406)
                    // The check asks composerRaw.g about both onSelect and option. If either
                    // reports true, or L() returned l_2.a, a new SettingsActionLambda(onSelect,
                    // option, 0) is built and passed to g0. Otherwise the value L() returned
                    // becomes the click action.
                    val changedClick = composerRaw.g(onSelect) or composerRaw.g(option)
                    var clickCallback = composerRaw.L()
                    if (changedClick || clickCallback == composerEmpty) {
                        clickCallback = SettingsActionLambda(onSelect, option, 0)
                        composerRaw.g0(clickCallback)
                    }
                    // This cast needs the value from L() or the new SettingsActionLambda to be a
                    // no-argument function returning Unit.
                    val clickAction = clickCallback as () -> Unit
                    composerRaw.p(false)

                    // clickAction is the fifth argument to s.n, with 7 last. In the padding that
                    // follows, padBottom 24 sits in the third slot, where the heading column put
                    // padH.
                    val clickableModifier = c_2.A(
                        s.n(rowModifier, false, null, null, clickAction, 7),
                        padH,
                        padV,
                        padBottom,
                        padV,
                    )
                    val centerStart = androidx.compose.ui.c_2.o
                    // Each option row's measure value comes from j_2.a with c_2.o and 48. The row
                    // reuses the same open sequence, with applier2 and the m_2 setters read
                    // afresh.
                    val rowMeasure = C0_2.a(j_2.a, centerStart, composer, 48)
                    val compositeKeyHash3 = composerRaw.P
                    val currentCompositionLocalMap3 = composerRaw.m()
                    val materialized3 = a_2.c(composer, clickableModifier)
                    n_2.d.javaClass
                    val applier2 = m_2.b
                    composerRaw.Z()
                    if (composerRaw.O) {
                        composerRaw.l(applier2)
                    } else {
                        composerRaw.j0()
                    }
                    val setMeasure2 = m_2.f
                    b_2.w(composer, setMeasure2, rowMeasure)
                    val setMap2 = m_2.e
                    b_2.w(composer, setMap2, currentCompositionLocalMap3)
                    val setKeyBlock2 = m_2.g
                    if (composerRaw.O || composerRaw.L() != compositeKeyHash3) {
                        Utils.insertNode(compositeKeyHash3, composerRaw, compositeKeyHash3, setKeyBlock2)
                    }
                    val setModifier2 = m_2.d
                    b_2.w(composer, setModifier2, materialized3)

                    // Built from the inside out: H0_2.i at 40f, then h_2.b with a rounded shape of
                    // padSmall 12, then s.g with the chip colour and backgroundShape, then s.i
                    // with 2f, the border colour and the same rounded shape.
                    val pillModifier = s.i(
                        s.g(
                            androidx.compose.ui.draw.h_2.b(
                                H0_2.i(modifierCompanion, 40f),
                                Shapes.rounded(padSmall),
                            ),
                            ThemeColors.getChipColor(),
                            backgroundShape,
                        ),
                        2f,
                        ThemeColors.getBorderColor(),
                        Shapes.rounded(padSmall),
                    )
                    // q.d with c_2.i and false supplies the pill container's measure value. The
                    // pill is a container nested inside the row and holds only the flag text.
                    val columnMeasure3 = q.d(androidx.compose.ui.c_2.i, false)
                    val compositeKeyHash4 = composerRaw.P
                    val currentCompositionLocalMap4 = composerRaw.m()
                    val materialized4 = a_2.c(composer, pillModifier)
                    composerRaw.Z()
                    if (composerRaw.O) {
                        composerRaw.l(applier2)
                    } else {
                        composerRaw.j0()
                    }
                    b_2.w(composer, setMeasure2, columnMeasure3)
                    b_2.w(composer, setMap2, currentCompositionLocalMap4)
                    if (composerRaw.O || composerRaw.L() != compositeKeyHash4) {
                        Utils.insertNode(compositeKeyHash4, composerRaw, compositeKeyHash4, setKeyBlock2)
                    }
                    b_2.w(composer, setModifier2, materialized4)

                    val countryCode = option.countryCode
                    val languageCode = option.languageCode
                    // Each letter of the country code becomes a regional indicator symbol, which together form the flag emoji.
                    val upperCase = countryCode.uppercase(Locale.ROOT)
                    val flagParts = ArrayList<String>(upperCase.length)
                    for (position in 0 until upperCase.length) {
                        // Subtracting -127397 is the same as adding 127397 to the letter's code.
                        val chars = Character.toChars(upperCase[position].code - -127397)
                        flagParts.add(String(chars))
                    }
                    // n_2.m0 receives flagParts, and its result is the text drawn at
                    // packIntToLong(22) inside the pill.
                    val flag = kotlin.collections.n_2.m0(flagParts, "", null, null, null, 62)
                    a3_2.b(
                        flag,
                        null,
                        0L,
                        AppUtils.packIntToLong(22),
                        null,
                        null,
                        null,
                        0L,
                        null,
                        null,
                        0L,
                        0,
                        false,
                        0,
                        0,
                        null,
                        null,
                        composer,
                        3072,
                        0,
                        131062,
                    )
                    // Closes the pill container, so the gap and name that follow are placed in the
                    // option row.
                    composerRaw.p(true)

                    c_2.g(composer, H0_2.m(modifierCompanion, padH))
                    // The name falls back to option.title when LanguageNames.byCode has no entry
                    // for languageCode or maps it to null. Casting to Map<*, *> lets the String
                    // key be used whatever the map's declared key type.
                    val displayName = (LanguageNames.byCode as Map<*, *>)[languageCode] as String?
                        ?: option.title
                    val nameColor = ThemeColors.getBackgroundColor()
                    val nameSize = AppUtils.packIntToLong(14)
                    val nameWeight = v_2.k
                    if (!(1.0f > 0.0)) {
                        Preconditions.fail("invalid weight; must be greater than zero")
                    }
                    // The name text carries LayoutWeightElement(1.0f, true) as its modifier, with
                    // the background colour, size 14 and weight v_2.k.
                    a3_2.b(
                        displayName,
                        LayoutWeightElement(1.0f, true),
                        nameColor,
                        nameSize,
                        null,
                        nameWeight,
                        null,
                        0L,
                        null,
                        null,
                        0L,
                        0,
                        false,
                        0,
                        0,
                        null,
                        null,
                        composer,
                        199680,
                        0,
                        131024,
                    )

                    composerRaw.W(-1249810775)
                    // The check icon is shown only when both languageCode and countryCode equal
                    // those of current. An option with the same language but a different country
                    // gets no check.
                    if (languageCode == current.languageCode && option.countryCode == current.countryCode) {
                        val checkIcon = GeoUtils.checkIcon()
                        val checkColor = ThemeColors.getBackgroundColor()
                        S_2.b(
                            checkIcon,
                            null,
                            H0_2.i(modifierCompanion, 18f),
                            checkColor,
                            composer,
                            432,
                            0,
                        )
                    }
                    // Closes the -1249810775 group; the p(true) after it closes this option's row
                    // container.
                    composerRaw.p(false)
                    composerRaw.p(true)
                }
                // Closes the loop group. The two p(true) calls then close the list container and
                // the heading column, in reverse order of opening.
                composerRaw.p(false)
                composerRaw.p(true)
                composerRaw.p(true)
                return unit
            }

            2 -> run {
                val scope = p1 as androidx.compose.animation.K_2
                val composer = p2 as androidx.compose.runtime.m_2
                val flags = (p3 as Number).toInt()

                val fillMax: FillElement = H0_2.a
                val padding = 12f
                // c_2.B receives padding 12 in the first, third and fourth numeric slots and 0 in
                // the second, with 2 passed through.
                val rowModifier = c_2.B(fillMax, padding, 0f, padding, padding, 2)
                val text = primary as String
                val entry = secondary as GeoInfo
                val columnMeasure = A_2.a(j_2.c, androidx.compose.ui.c_2.q, composer, 0)
                val composerRaw = composer as t
                val compositeKeyHash = composerRaw.P
                val currentCompositionLocalMap = composerRaw.m()
                val materialized = a_2.c(composer, rowModifier)
                n_2.d.javaClass
                val applier = m_2.b
                composerRaw.Z()
                if (composerRaw.O) {
                    composerRaw.l(applier)
                } else {
                    composerRaw.j0()
                }
                b_2.w(composer, m_2.f, columnMeasure)
                b_2.w(composer, m_2.e, currentCompositionLocalMap)
                val setKeyBlock = m_2.g
                if (composerRaw.O || composerRaw.L() != compositeKeyHash) {
                    Utils.insertNode(compositeKeyHash, composerRaw, compositeKeyHash, setKeyBlock)
                }
                b_2.w(composer, m_2.d, materialized)

                // GeoInfoSection is placed inside the single container opened above, which the
                // p(true) after it closes.
                HomeComponents.GeoInfoSection(
                    text,
                    entry,
                    composer,
                    0,
                )
                composerRaw.p(true)
                return unit
            }

            3 -> run {
                val rowScope = p1 as androidx.compose.foundation.layout.F0_2
                val composer = p2 as androidx.compose.runtime.m_2
                val flags = (p3 as Number).toInt()
                val enabled = primary as androidx.compose.runtime.n0_2
                if ((flags and 0x11) == 16) {
                    val impl = composer as t
                    if (impl.B()) {
                        impl.R()
                        return unit
                    }
                }
                // The same enabled.value picks both the icon and, below, the text key, so the
                // check icon always pairs with "subscriptionLinkCopied" and the copy icon with
                // "copySubscriptionLink". No container is opened in this branch, so icon, gap and
                // text go straight into the row scope with nothing to close.
                val icon = if (enabled.value as Boolean) GeoUtils.checkIcon() else UiUtils.copyIcon()
                val iconTint = ThemeColors.getBackgroundColor()
                S_2.b(
                    icon,
                    null,
                    H0_2.i(modifierCompanion, 18f),
                    iconTint,
                    composer,
                    432,
                    0,
                )
                c_2.g(composer, H0_2.m(modifierCompanion, 8f))
                // secondary is the language passed to LocalizedStrings2.translate. The translated
                // text uses the background colour, size 14 and v_2.k.
                a3_2.b(
                    LocalizedStrings2.translate(
                        secondary as String,
                        if (enabled.value as Boolean) "subscriptionLinkCopied" else "copySubscriptionLink",
                    ),
                    null,
                    ThemeColors.getBackgroundColor(),
                    AppUtils.packIntToLong(14),
                    null,
                    v_2.k,
                    null,
                    0L,
                    null,
                    null,
                    0L,
                    0,
                    false,
                    0,
                    0,
                    null,
                    null,
                    composer,
                    199680,
                    0,
                    131026,
                )
                return unit
            }

            4 -> run {
                val scope = p1 as androidx.compose.foundation.layout.D_2
                val composer = p2 as androidx.compose.runtime.m_2
                val flags = (p3 as Number).toInt()
                // secondary is the language used by every LocalizedStrings2.translate and
                // LocalizedParagraphs call in this branch. primary is the version string shown
                // beside "versionLabel".
                val language = secondary as String
                if ((flags and 0x11) == 16) {
                    val impl = composer as t
                    if (impl.B()) {
                        impl.R()
                        return unit
                    }
                }

                val fillMax: FillElement = H0_2.a
                val pageModifier = PageModifiers.content(fillMax, 0f, 7)
                val version = primary as String
                val columnArrangement = j_2.c
                val centerHorizontally = androidx.compose.ui.c_2.q
                // The outer page column; the header row, the version rows and the developer row
                // all sit inside it.
                val columnMeasure = A_2.a(columnArrangement, centerHorizontally, composer, 0)
                val composerRaw = composer as t
                val compositeKeyHash = composerRaw.P
                val currentCompositionLocalMap = composerRaw.m()
                val materialized = a_2.c(composer, pageModifier)
                n_2.d.javaClass
                val applier = m_2.b
                composerRaw.Z()
                if (composerRaw.O) {
                    composerRaw.l(applier)
                } else {
                    composerRaw.j0()
                }
                val setMeasure = m_2.f
                b_2.w(composer, setMeasure, columnMeasure)
                val setMap = m_2.e
                b_2.w(composer, setMap, currentCompositionLocalMap)
                val setKeyBlock = m_2.g
                if (composerRaw.O || composerRaw.L() != compositeKeyHash) {
                    Utils.insertNode(compositeKeyHash, composerRaw, compositeKeyHash, setKeyBlock)
                }
                val setModifier = m_2.d
                b_2.w(composer, setModifier, materialized)

                val centerStart = androidx.compose.ui.c_2.o
                // The header row holds the round icon container followed by a column with two
                // texts, and it opens with no modifier beyond modifierCompanion.
                val rowMeasure = C0_2.a(j_2.a, centerStart, composer, 48)
                val compositeKeyHash2 = composerRaw.P
                val currentCompositionLocalMap2 = composerRaw.m()
                val materialized2 = a_2.c(composer, modifierCompanion)
                composerRaw.Z()
                if (composerRaw.O) {
                    composerRaw.l(applier)
                } else {
                    composerRaw.j0()
                }
                b_2.w(composer, setMeasure, rowMeasure)
                b_2.w(composer, setMap, currentCompositionLocalMap2)
                if (composerRaw.O || composerRaw.L() != compositeKeyHash2) {
                    Utils.insertNode(compositeKeyHash2, composerRaw, compositeKeyHash2, setKeyBlock)
                }
                b_2.w(composer, setModifier, materialized2)

                // Built from the inside out: H0_2.i at 40f, then h_2.b with Shapes.circle, then
                // s.g with the value graphics.t.b returns for 0.12f and the primary colour.
                val dotModifier = s.g(
                    androidx.compose.ui.draw.h_2.b(
                        H0_2.i(modifierCompanion, 40f),
                        Shapes.circle,
                    ),
                    androidx.compose.ui.graphics.t.b(0.12f, ThemeColors.getPrimaryColor()),
                    backgroundShape,
                )
                val columnMeasure2 = q.d(androidx.compose.ui.c_2.i, false)
                val compositeKeyHash3 = composerRaw.P
                val currentCompositionLocalMap3 = composerRaw.m()
                val materialized3 = a_2.c(composer, dotModifier)
                composerRaw.Z()
                if (composerRaw.O) {
                    composerRaw.l(applier)
                } else {
                    composerRaw.j0()
                }
                b_2.w(composer, setMeasure, columnMeasure2)
                b_2.w(composer, setMap, currentCompositionLocalMap3)
                if (composerRaw.O || composerRaw.L() != compositeKeyHash3) {
                    Utils.insertNode(compositeKeyHash3, composerRaw, compositeKeyHash3, setKeyBlock)
                }
                b_2.w(composer, setModifier, materialized3)

                val globeIcon = VectorIcons.appIcon()
                val globeTint = ThemeColors.getPrimaryColor()
                // VectorIcons.appIcon() is drawn at 20f inside the 40f circle, tinted with the
                // primary colour.
                S_2.b(
                    globeIcon,
                    null,
                    H0_2.i(modifierCompanion, 20f),
                    globeTint,
                    composer,
                    432,
                    0,
                )
                // Closes the icon container; the gap of padSmall 12 then separates it from the
                // text column.
                composerRaw.p(true)

                val padSmall = 12f
                c_2.g(composer, H0_2.m(modifierCompanion, padSmall))
                val columnMeasure3 = A_2.a(columnArrangement, centerHorizontally, composer, 0)
                val compositeKeyHash4 = composerRaw.P
                val currentCompositionLocalMap4 = composerRaw.m()
                val materialized4 = a_2.c(composer, modifierCompanion)
                composerRaw.Z()
                if (composerRaw.O) {
                    composerRaw.l(applier)
                } else {
                    composerRaw.j0()
                }
                b_2.w(composer, setMeasure, columnMeasure3)
                b_2.w(composer, setMap, currentCompositionLocalMap4)
                if (composerRaw.O || composerRaw.L() != compositeKeyHash4) {
                    Utils.insertNode(compositeKeyHash4, composerRaw, compositeKeyHash4, setKeyBlock)
                }
                b_2.w(composer, setModifier, materialized4)

                // The title uses "homeTitle" at size 18 with v_2.m. The subtitle below uses
                // "aboutSub" at size 14 in ThemeColors.getTextColor().
                SettingsComposables.styledText(
                    LocalizedStrings2.translate(language, "homeTitle"),
                    18,
                    v_2.m,
                    0L,
                    null,
                    null,
                    null,
                    0,
                    null,
                    composer,
                    432,
                    504,
                )
                SettingsComposables.styledText(
                    LocalizedStrings2.translate(language, "aboutSub"),
                    14,
                    null,
                    ThemeColors.getTextColor(),
                    null,
                    null,
                    null,
                    0,
                    null,
                    composer,
                    48,
                    500,
                )
                // The first p(true) closes the text column and the second closes the header row.
                composerRaw.p(true)
                composerRaw.p(true)

                // Each row below goes into the outer page column and is preceded by
                // AppUiHelpers.SectionSpacer.
                AppUiHelpers.SectionSpacer(0, composer)
                AppUiHelpers.LabeledRow(
                    LocalizedStrings2.translate(language, "versionLabel"),
                    version,
                    composer,
                    0,
                )
                AppUiHelpers.SectionSpacer(0, composer)

                val localeMap = VersionLabels.byLanguage
                val languageCode = language.lowercase(Locale.ROOT)
                // The language is lowercased with Locale.ROOT and passed through
                // StringHelpers.take with 2 before it keys VersionLabels.byLanguage. A missing or
                // null label falls back to the result of y_2.Q called with "en" and the same map,
                // cast to String. The value shown beside this label is the literal "1.0", not the
                // version from primary.
                val localizedTitle = (localeMap as Map<*, *>)[StringHelpers.take(2, languageCode)] as String?
                AppUiHelpers.LabeledRow(
                    localizedTitle ?: kotlin.collections.y_2.Q("en", localeMap as Map<*, *>) as String,
                    "1.0",
                    composer,
                    48,
                )
                AppUiHelpers.SectionSpacer(0, composer)
                AppUiHelpers.LabeledRow(
                    LocalizedStrings2.translate(language, "developerLabel"),
                    LocalizedStrings2.translate(language, "developerValue"),
                    composer,
                    0,
                )
                // Closes the outer page column, so the gap and the section that follow are emitted
                // into the scope D_2 rather than into the page column.
                composerRaw.p(true)

                c_2.g(composer, H0_2.c(modifierCompanion, padSmall))
                // A second column, built with the same PageModifiers.content arguments, holds the
                // title from "aboutAppTitle" and the body paragraphs.
                val aboutModifier = PageModifiers.content(fillMax, 0f, 7)
                val columnMeasure4 = A_2.a(columnArrangement, centerHorizontally, composer, 0)
                val compositeKeyHash5 = composerRaw.P
                val currentCompositionLocalMap5 = composerRaw.m()
                val materialized5 = a_2.c(composer, aboutModifier)
                composerRaw.Z()
                if (composerRaw.O) {
                    composerRaw.l(applier)
                } else {
                    composerRaw.j0()
                }
                b_2.w(composer, setMeasure, columnMeasure4)
                b_2.w(composer, setMap, currentCompositionLocalMap5)
                if (composerRaw.O || composerRaw.L() != compositeKeyHash5) {
                    Utils.insertNode(compositeKeyHash5, composerRaw, compositeKeyHash5, setKeyBlock)
                }
                b_2.w(composer, setModifier, materialized5)

                SettingsComposables.styledText(
                    LocalizedStrings2.translate(language, "aboutAppTitle"),
                    15,
                    v_2.l,
                    0L,
                    null,
                    null,
                    null,
                    0,
                    null,
                    composer,
                    432,
                    504,
                )
                c_2.g(composer, H0_2.c(modifierCompanion, 10f))
                // The paragraphs come from LocalizedParagraphs.forKey with "aboutBody" and the
                // language, and are passed with SettingsSingletons.dialogLambda.
                AppUiHelpers.ParagraphList(
                    LocalizedParagraphs.forKey("aboutBody", language),
                    SettingsSingletons.dialogLambda,
                    composer,
                    48,
                )
                composerRaw.p(true)
                return unit
            }

            5 -> run {
                val scope = p1 as androidx.compose.foundation.layout.D_2
                val composer = p2 as androidx.compose.runtime.m_2
                val flags = (p3 as Number).toInt()
                if ((flags and 0x11) == 16) {
                    val impl = composer as t
                    if (impl.B()) {
                        impl.R()
                        return unit
                    }
                }

                val pageModifier = SettingsComposables.pageModifier(H0_2.a, 0f, 7)
                val language = primary as String
                // secondary is the callback handed to autoFillSection; primary is the language
                // passed to every section.
                val autoFill = secondary as () -> Unit
                val columnMeasure = A_2.a(j_2.c, androidx.compose.ui.c_2.q, composer, 0)
                val composerRaw = composer as t
                val compositeKeyHash = composerRaw.P
                val currentCompositionLocalMap = composerRaw.m()
                val materialized = a_2.c(composer, pageModifier)
                n_2.d.javaClass
                val applier = m_2.b
                composerRaw.Z()
                if (composerRaw.O) {
                    composerRaw.l(applier)
                } else {
                    composerRaw.j0()
                }
                b_2.w(composer, m_2.f, columnMeasure)
                b_2.w(composer, m_2.e, currentCompositionLocalMap)
                val setKeyBlock = m_2.g
                if (composerRaw.O || composerRaw.L() != compositeKeyHash) {
                    Utils.insertNode(compositeKeyHash, composerRaw, compositeKeyHash, setKeyBlock)
                }
                b_2.w(composer, m_2.d, materialized)

                // Sections appear in a fixed order: the "privacy_policy" title, then
                // notificationsSettingsPage, then autoFillSection, then the policy text. They are
                // separated by gaps of 16, 12 and 20.
                SettingsComposables.styledText(
                    SettingsComposables.translateText("privacy_policy", composer),
                    18,
                    v_2.m,
                    0L,
                    null,
                    null,
                    null,
                    0,
                    null,
                    composer,
                    432,
                    504,
                )
                c_2.g(composer, H0_2.c(modifierCompanion, 16f))
                notificationsSettingsPage(
                    language,
                    composer,
                    0,
                )
                c_2.g(composer, H0_2.c(modifierCompanion, 12f))
                SettingsComposables.autoFillSection(
                    language,
                    autoFill,
                    composer,
                    0,
                )
                c_2.g(composer, H0_2.c(modifierCompanion, 20f))
                // composerRaw.k(visibleLocal) decides the branch. When it is true, the
                // PrivacyPolicyText paragraphs are shown through ParagraphList with
                // SettingsSingletons.dialogLambdaAlt. When it is false,
                // MessageComposable(language, 12) is wrapped by k_2.d and handed to Z_2.c. Each
                // branch opens its own W key and closes it with p(false) before the shared
                // p(true).
                if (composerRaw.k(visibleLocal) as Boolean) {
                    composerRaw.W(-405215426)
                    AppUiHelpers.ParagraphList(
                        PrivacyPolicyText.paragraphs(language),
                        SettingsSingletons.dialogLambdaAlt,
                        composer,
                        48,
                    )
                    composerRaw.p(false)
                } else {
                    composerRaw.W(1510957678)
                    androidx.compose.foundation.text.selection.Z_2.c(
                        null,
                        androidx.compose.runtime.internal.k_2.d(
                            1102323002,
                            MessageComposable(language, 12),
                            composer,
                        ),
                        composer,
                        48,
                        1,
                    )
                    composerRaw.p(false)
                }
                // Closes the page column opened at the start of this branch.
                composerRaw.p(true)
                return unit
            }

            else -> run {
                val rowScope = p1 as androidx.compose.foundation.layout.d0_2
                val composer = p2 as androidx.compose.runtime.m_2
                val flags = (p3 as Number).toInt()
                val router = secondary as SmartRouting
                val enabled = primary as androidx.compose.runtime.n0_2
                if ((flags and 0x11) == 16) {
                    val impl = composer as t
                    if (impl.B()) {
                        impl.R()
                        return unit
                    }
                }
                // enabledValue is read once for the first card. The second card reads
                // enabled.value again into notEnabled, so in a given pass one card receives true
                // and the other false.
                val enabledValue = enabled.value as Boolean
                val globeIcon = GeodataIcons.globe()
                // localized receives a Russian and an English text for each label; which one is
                // shown is decided inside SettingsComposables.
                val globalLabel = SettingsComposables.localized("Всё через сервер", "Global proxy", composer)
                val exceptLabel = SettingsComposables.localized("Кроме DIRECT-правил", "Except DIRECT rules", composer)
                val composerRaw = composer as t
                composerRaw.W(-977788359)
                // Only router goes into this change check. When it reports a change, or L()
                // returned l_2.a, ManualGlobalProxyToggle(router, enabled, 0) is built and passed
                // to g0; otherwise the value from L() is used.
                val changedRouter = composerRaw.i(router)
                var globalCallback = composerRaw.L()
                if (changedRouter || globalCallback == composerEmpty) {
                    globalCallback = ManualGlobalProxyToggle(router, enabled, 0)
                    composerRaw.g0(globalCallback)
                }
                val globalAction = globalCallback as () -> Unit
                composerRaw.p(false)
                // The first card gets the globe icon and the global labels, is selected when
                // enabledValue is true, and runs the mode 0 toggle.
                UiUtils.ProxyOptionCard(
                    enabledValue,
                    globeIcon,
                    globalLabel,
                    exceptLabel,
                    globalAction,
                    composerRaw,
                    0,
                )

                val notEnabled = !(enabled.value as Boolean)
                // The route icon is built once and then reused from the cache.
                var routeIcon = RouteIconCache.route
                // The path is built only while RouteIconCache.route is null. The result of
                // icon.b() is stored there, so later passes, in this instance or any other, skip
                // the building block.
                if (routeIcon == null) {
                    val icon = e_2("Rounded.Route", false)
                    val fillType = E_2.a
                    val fillBrush = androidx.compose.ui.graphics.W_2(androidx.compose.ui.graphics.t.b)
                    // The path calls in this apply block run in order on ProfileMigrator(29). Its
                    // target, cast to ArrayList, is handed to e_2.a with 0 and fillBrush. The
                    // commands mix absolute and relative coordinates, so reordering them changes
                    // the recorded shape.
                    val path = ProfileMigrator(29).apply {
                        smoothQuadTo(19.0f, 15.18f)
                        horizontalLineTo(7.0f)
                        reflectiveCurveTo(0.0f, -2.21f, -1.79f, -4.0f, -4.0f, -4.0f)
                        addQuadTo(-4.0f, 1.79f, -4.0f, 4.0f)
                        verticalLineTo(10.0f)
                        reflectiveCurveTo(0.0f, 1.1f, -0.9f, 2.0f, -2.0f, 2.0f)
                        addQuadTo(-2.0f, -0.9f, -2.0f, -2.0f)
                        horizontalLineTo(8.82f)
                        curveTo(8.16f, 8.4f, 9.0f, 7.3f, 9.0f, 6.0f)
                        reflectiveCurveTo(0.0f, -1.66f, -1.34f, -3.0f, -3.0f, -3.0f)
                        addCubicTo(3.0f, 4.34f, 3.0f, 6.0f)
                        reflectiveCurveTo(0.0f, 1.3f, 0.84f, 2.4f, 2.0f, 2.82f)
                        horizontalLineTo(17.0f)
                        reflectiveCurveTo(0.0f, 2.21f, 1.79f, 4.0f, 4.0f, 4.0f)
                        addQuadTo(4.0f, -1.79f, 4.0f, -4.0f)
                        horizontalLineTo(7.0f)
                        reflectiveCurveTo(0.0f, -1.1f, 0.9f, -2.0f, 2.0f, -2.0f)
                        addQuadTo(2.0f, 0.9f, 2.0f, 2.0f)
                        verticalLineTo(8.18f)
                        reflectiveCurveTo(-1.16f, 0.41f, -2.0f, 1.51f, -2.0f, 2.82f)
                        reflectiveCurveTo(0.0f, 1.66f, 1.34f, 3.0f, 3.0f, 3.0f)
                        addQuadTo(3.0f, -1.34f, 3.0f, -3.0f)
                        curveTo(21.0f, 16.7f, 20.16f, 15.6f, 19.0f, 15.18f)
                        close()
                    }
                    e_2.a(
                        icon,
                        path.target as ArrayList<*>,
                        0,
                        fillBrush,
                    )
                    // icon.b() is called only after e_2.a has received the path, and its result is
                    // both used for the card and cached.
                    routeIcon = icon.b()
                    RouteIconCache.route = routeIcon
                }

                val rulesOnlyLabel = SettingsComposables.localized("Только выбранное", "Rules only", composerRaw)
                val everythingElseLabel = SettingsComposables.localized("Остальное напрямую", "Everything else direct", composerRaw)
                composerRaw.W(-977780485)
                // This is the same check as for the first card, on its own W key, and builds
                // ManualGlobalProxyToggle(router, enabled, 1) when a new callback is needed.
                val changedRouterAgain = composerRaw.i(router)
                var rulesCallback = composerRaw.L()
                if (changedRouterAgain || rulesCallback == composerEmpty) {
                    rulesCallback = ManualGlobalProxyToggle(router, enabled, 1)
                    composerRaw.g0(rulesCallback)
                }
                val rulesAction = rulesCallback as () -> Unit
                composerRaw.p(false)
                // The second card gets the route icon and the rules-only labels, is selected when
                // enabled.value is false, and runs the mode 1 toggle.
                UiUtils.ProxyOptionCard(
                    notEnabled,
                    routeIcon,
                    rulesOnlyLabel,
                    everythingElseLabel,
                    rulesAction,
                    composerRaw,
                    0,
                )
                return unit
            }
        }
    }
}
