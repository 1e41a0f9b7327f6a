/*
 * Builds the smart routing settings screen in one composable body, in this order: a header card, a
 * switch for ruEverythingDirect, a default-mode card, a switch for the loaded service profile, a
 * manual-rules card with one row per RoutingMode, a switch for cnDirect and a closing hint card.
 * SmartRoutingSettings holds the profile data and state holders that invoke reads and hands to
 * callbacks. invoke casts its untyped arguments to a composer and flags, then emits everything in
 * a fixed order. Each card repeats the same node sequence, and each Z() is paired with a later
 * p(true). Callbacks and the per-mode rules map are rebuilt only when the value they depend on
 * changes. Icons are built once into static fields and reused on later calls.
 */
package app.dodo.dalnetro.settings

import actions.CheckedLambda
import actions.ClickLambda
import actions2.SettingsLambda
import androidx.compose.foundation.layout.LayoutWeightElement
import app.dodo.dalnetro.geo.GeoUtils
import app.dodo.dalnetro.geo.SettingsComposables
import app.dodo.dalnetro.geo.SettingsIcons
import app.dodo.dalnetro.geo.UiUtils
import app.dodo.dalnetro.home.IconContent
import app.dodo.dalnetro.home.PageContentLambda
import app.dodo.dalnetro.ui.AppTheme
import app.dodo.dalnetro.ui.ThemeColors
import app.routing.SmartRouting
import app.routing.SmartRoutingProfile

/**
 * profileSource is captured by every callback and passed to resolveManualRules. profile decides
 * whether the profile switch has a name, content and a usable state. The state holders are read
 * for the switch values and captured by the callbacks. selectedTab is later cast to s0_2, so an
 * l0_2 of any other kind throws ClassCastException when the rules card is built.
 */
class SmartRoutingSettings(
    val profileSource: SmartRouting,
    val profile: SmartRoutingProfile?,
    val enabled: Boolean,
    val ruEverythingDirect: androidx.compose.runtime.n0_2,
    val routeMode: androidx.compose.runtime.n0_2,
    val selectedTab: androidx.compose.runtime.l0_2,
    val ruleMode: androidx.compose.runtime.n0_2,
    val cnDirect: androidx.compose.runtime.n0_2
) : Function3<Any?, Any?, Any?, Any> {
    /**
     * The class is used as a Function3, so its arguments arrive untyped. composerArg must be an
     * m_2 that is also a t, and flagsArg must be a Number, or the casts throw ClassCastException
     * before anything is emitted. scope is never read, and every path returns Unit.
     */
    override fun invoke(
        scope: Any?,
        composerArg: Any?,
        flagsArg: Any?
    ): Any {
        val composer = composerArg as androidx.compose.runtime.m_2
        // The skip test masks flags with 0x11 (17), and only a result of exactly 16 lets B() be
        // consulted. For example, flags 16 gives 16 and may skip, flags 17 gives 17 and always
        // composes, and flags 0 gives 0 and composes.
        val flags = (flagsArg as Number).toInt()
        // Shared by the header description and the closing hint text, so changing it changes both.
        val lineHeight = 1.35f
        // alignment is combined with arrangement in all five A_2.a column policies (header, mode,
        // rules, text and hint), so those columns always agree.
        val alignment = androidx.compose.ui.c_2.q

        // Nothing changed: let the composer skip this group.
        if ((flags and 0x11) == 16 && (composer as androidx.compose.runtime.t).B()) {
            (composer as androidx.compose.runtime.t).R()
            // Returning here emits nothing and leaves ruEverythingDirect, cnDirect and selectedTab
            // unread on this pass.
            return Unit
        }

        // Header column: title and description.
        val fillWidth = androidx.compose.foundation.layout.H0_2.a
        // fillWidth, arrangement and nodeConstructor are fetched once and reused by every later
        // card. The header, mode and hint cards pass 7 as the last cardModifier argument, while
        // the rules card passes 6.
        val cardModifier = SettingsComposables.cardModifier(fillWidth, 0f, 7)
        val arrangement = androidx.compose.foundation.layout.j_2.c
        val headerPolicy = androidx.compose.foundation.layout.A_2.a(arrangement, alignment, composer, 0)
        val composerImpl = composer as androidx.compose.runtime.t
        // headerKey is taken before the node starts. After the measure policy and locals are set,
        // it is compared with L(), and B.c_2.u is called when they differ or when O is true. Every
        // later container repeats this capture-and-compare with its own key.
        val headerKey = composerImpl.P
        val headerLocals = composerImpl.m()
        val headerModifier = androidx.compose.ui.a_2.c(composer, cardModifier)
        val nodeConstructor = androidx.compose.ui.node.m_2.b
        // Everything emitted between this Z() and the p(true) further down is the header card's
        // content. The method has six Z() calls and six p(true) calls, paired in nesting order, so
        // moving a p(true) moves content into a different card.
        composerImpl.Z()

        if (composerImpl.O) {
            composerImpl.l(nodeConstructor)
        } else {
            composerImpl.j0()
        }
        // The four setters from m_2 (measure policy, locals, key hash, modifier) are captured here
        // and reused by every later container. Each container applies them in the same order:
        // policy, then locals, then the key check, then its modifier.
        val setMeasurePolicy = androidx.compose.ui.node.m_2.f
        androidx.compose.runtime.b_2.w(composer, setMeasurePolicy, headerPolicy)
        val setLocals = androidx.compose.ui.node.m_2.e
        androidx.compose.runtime.b_2.w(composer, setLocals, headerLocals)
        val setKeyHash = androidx.compose.ui.node.m_2.g

        if (composerImpl.O || composerImpl.L() != headerKey) {
            B.c_2.u(headerKey, composerImpl, headerKey, setKeyHash)
        }

        val setModifier = androidx.compose.ui.node.m_2.d
        androidx.compose.runtime.b_2.w(composer, setModifier, headerModifier)
        // Title text comes from a resource key. Size 16 with medium weight sets it above the
        // 15-size section headings, which pass the same trailing 432 and 504.
        val title = SettingsComposables.translateText("smart_routing_title", composer)
        val medium = androidx.compose.ui.text.font.v_2.m
        SettingsComposables.styledText(title, 16, medium, 0L, null, null, null, 0, null, composer, 432, 504)

        val spacing8 = 8f
        val modifierBase = androidx.compose.ui.q.a
        androidx.compose.foundation.layout.c_2.g(
            composer,
            androidx.compose.foundation.layout.H0_2.c(modifierBase, spacing8)
        )
        // localizedText receives an escaped text paired with its English counterpart, as every
        // other localizedText call here does. The muted colour and lineHeight set this description
        // apart from the title above it.
        SettingsComposables.styledText(
            SettingsComposables.localizedText(
                "\u0413\u0438\u0431\u043a\u0438\u0435 \u043f\u0440\u0430\u0432\u0438\u043b\u0430 DIRECT, PROXY \u0438 BLOCK \u0438\u0437 \u043a\u043b\u044e\u0447\u0430, QR/deeplink \u0438\u043b\u0438 \u0440\u0443\u0447\u043d\u043e\u0433\u043e \u0441\u043f\u0438\u0441\u043a\u0430. \u041f\u043e\u0441\u043b\u0435 \u0438\u0437\u043c\u0435\u043d\u0435\u043d\u0438\u044f \u043f\u0435\u0440\u0435\u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0438\u0442\u0435\u0441\u044c.",
                "Flexible DIRECT, PROXY, and BLOCK rules from your key, QR/deeplink, or manual lists. Reconnect after changes.",
                composer
            ),
            13, null, ThemeColors.mutedTextColor(), lineHeight, null, null, 0, null, composer, 24624, 484
        )

        // Closes the header card. The spacer and the ruEverythingDirect switch row that follow sit
        // outside any card, between this p(true) and the next Z().
        composerImpl.p(true)
        val spacing12 = 12f
        androidx.compose.foundation.layout.c_2.g(
            composer,
            androidx.compose.foundation.layout.H0_2.c(modifierBase, spacing12)
        )

        val ruIcon = v.e_2.g()
        val ruTitle = SettingsComposables.translateText("smart_routing_ru_everything_direct", composer)
        val ruSubtitle = SettingsComposables.translateText("smart_routing_ru_everything_direct_sub", composer)
        // The switch mirrors the Boolean held in ruEverythingDirect, and a value that is not a
        // Boolean throws here.
        val ruChecked = ruEverythingDirect.value as Boolean
        // Callback lookup pattern used for all four callbacks. A new object is built only when the
        // change check on the captured key returns true or L() returns the shared `empty`
        // sentinel. The new object is then passed to g0. Otherwise the object L() returned is used
        // unchanged, so the same HomeState2 instance serves repeated passes while profileSource
        // stays the same.
        composerImpl.W(-1521662972)
        val ruSourceChanged = composerImpl.i(profileSource)
        var ruCallback = composerImpl.L()
        // empty is compared by identity (===) in every lookup below. It is read once here and
        // shared by all of them.
        val empty = androidx.compose.runtime.l_2.a
        if (ruSourceChanged || ruCallback === empty) {
            ruCallback = HomeState2(profileSource, ruEverythingDirect, 0)
            composerImpl.g0(ruCallback)
        }
        val ruOnChecked = ruCallback as (Boolean) -> Unit
        // Each W(key) in this method is closed by a p(false) on every path, including the branch
        // that throws. An early return between the two would leave the pair unbalanced.
        composerImpl.p(false)
        UiUtils.switchRow(ruIcon, ruTitle, ruSubtitle, ruChecked, false, null, ruOnChecked, composer, 0, 48)
        androidx.compose.foundation.layout.c_2.g(
            composer,
            androidx.compose.foundation.layout.H0_2.c(modifierBase, spacing12)
        )

        // Default mode column.
        val modeModifier = SettingsComposables.cardModifier(fillWidth, 0f, 7)
        // Same container sequence as the header, with its own policy, key, locals and modifier.
        // The shared setters keep the order identical.
        val modePolicy = androidx.compose.foundation.layout.A_2.a(arrangement, alignment, composer, 0)
        val modeKey = composerImpl.P
        val modeLocals = composerImpl.m()
        val modeContentModifier = androidx.compose.ui.a_2.c(composer, modeModifier)
        composerImpl.Z()

        if (composerImpl.O) {
            composerImpl.l(nodeConstructor)
        } else {
            composerImpl.j0()
        }

        androidx.compose.runtime.b_2.w(composer, setMeasurePolicy, modePolicy)
        androidx.compose.runtime.b_2.w(composer, setLocals, modeLocals)
        if (composerImpl.O || composerImpl.L() != modeKey) {
            B.c_2.u(modeKey, composerImpl, modeKey, setKeyHash)
        }
        androidx.compose.runtime.b_2.w(composer, setModifier, modeContentModifier)

        SettingsComposables.styledText(
            SettingsComposables.localizedText(
                "\u0420\u0435\u0436\u0438\u043c \u043f\u043e \u0443\u043c\u043e\u043b\u0447\u0430\u043d\u0438\u044e",
                "Default mode",
                composer
            ),
            15, medium, 0L, null, null, null, 0, null, composer, 432, 504
        )
        androidx.compose.foundation.layout.c_2.g(
            composer,
            androidx.compose.foundation.layout.H0_2.c(modifierBase, 10f)
        )
        // Lays out the default-mode options with spacing8 passed twice. Their content is
        // PageContentLambda, which captures profileSource and routeMode, so selecting a mode there
        // works through routeMode rather than through any state read in this method.
        androidx.compose.foundation.layout.c_2.c(
            null,
            androidx.compose.foundation.layout.g(spacing8),
            androidx.compose.foundation.layout.g(spacing8),
            null,
            0,
            0,
            androidx.compose.runtime.internal.k_2.d(
                1614717123,
                PageContentLambda(profileSource, routeMode),
                composer
            ),
            composer,
            1573296,
            57
        )

        // Closes the default-mode card. The spacer and the profile switch that follow are outside
        // any card.
        composerImpl.p(true)
        androidx.compose.foundation.layout.c_2.g(
            composer,
            androidx.compose.foundation.layout.H0_2.c(modifierBase, spacing12)
        )

        // Icons are built once and cached.
        var hubIcon = v.d_2.a
        // The builder, fill and path code runs only while v.d_2.a is null. Once the built icon is
        // stored in that field, later calls skip straight to using it, so the path is built at
        // most once per field value.
        if (hubIcon == null) {
            val builder = androidx.compose.ui.graphics.vector.e_2("Rounded.Hub", false)
            val fill = androidx.compose.ui.graphics.W_2(androidx.compose.ui.graphics.t.b)
            val path = androidx.compose.runtime.u.b(8.4f, 18.2f)
            path.e(8.78f, 18.7f, 9.0f, 19.32f, 9.0f, 20.0f)
            path.g(0.0f, 1.66f, -1.34f, 3.0f, -3.0f, 3.0f)
            path.D(-3.0f, -1.34f, -3.0f, -3.0f)
            path.D(1.34f, -3.0f, 3.0f, -3.0f)
            path.g(0.44f, 0.0f, 0.85f, 0.09f, 1.23f, 0.26f)
            path.t(1.41f, -1.77f)
            path.g(-0.92f, -1.03f, -1.29f, -2.39f, -1.09f, -3.69f)
            path.t(-2.03f, -0.68f)
            path.e(4.98f, 11.95f, 4.06f, 12.5f, 3.0f, 12.5f)
            path.g(-1.66f, 0.0f, -3.0f, -1.34f, -3.0f, -3.0f)
            path.D(1.34f, -3.0f, 3.0f, -3.0f)
            path.D(3.0f, 1.34f, 3.0f, 3.0f)
            path.g(0.0f, 0.07f, 0.0f, 0.14f, -0.01f, 0.21f)
            path.t(2.03f, 0.68f)
            path.g(0.64f, -1.21f, 1.82f, -2.09f, 3.22f, -2.32f)
            path.t(0.0f, -2.16f)
            path.e(9.96f, 5.57f, 9.0f, 4.4f, 9.0f, 3.0f)
            path.g(0.0f, -1.66f, 1.34f, -3.0f, 3.0f, -3.0f)
            path.D(3.0f, 1.34f, 3.0f, 3.0f)
            path.g(0.0f, 1.4f, -0.96f, 2.57f, -2.25f, 2.91f)
            path.J(2.16f)
            path.g(1.4f, 0.23f, 2.58f, 1.11f, 3.22f, 2.32f)
            path.t(2.03f, -0.68f)
            path.e(18.0f, 9.64f, 18.0f, 9.57f, 18.0f, 9.5f)
            path.g(0.0f, -1.66f, 1.34f, -3.0f, 3.0f, -3.0f)
            path.D(3.0f, 1.34f, 3.0f, 3.0f)
            path.D(-1.34f, 3.0f, -3.0f, 3.0f)
            path.g(-1.06f, 0.0f, -1.98f, -0.55f, -2.52f, -1.37f)
            path.t(-2.03f, 0.68f)
            path.g(0.2f, 1.29f, -0.16f, 2.65f, -1.09f, 3.69f)
            path.t(1.41f, 1.77f)
            path.e(17.15f, 17.09f, 17.56f, 17.0f, 18.0f, 17.0f)
            path.g(1.66f, 0.0f, 3.0f, 1.34f, 3.0f, 3.0f)
            path.D(-1.34f, 3.0f, -3.0f, 3.0f)
            path.D(-3.0f, -1.34f, -3.0f, -3.0f)
            path.g(0.0f, -0.68f, 0.22f, -1.3f, 0.6f, -1.8f)
            path.t(-1.41f, -1.77f)
            path.g(-1.35f, 0.75f, -3.01f, 0.76f, -4.37f, 0.0f)
            path.s(8.4f, 18.2f)
            path.d()
            // path.f is cast to ArrayList before being passed to e_2.a with the fill. builder.b()
            // then yields the icon that is both used and stored.
            androidx.compose.ui.graphics.vector.e_2.a(builder, path.f as ArrayList<*>, 0, fill)
            hubIcon = builder.b()
            v.d_2.a = hubIcon
        }
        val currentProfile = profile
        // An empty or whitespace-only name is handled like a missing profile. For example, "  "
        // trims to length 0 and falls back to the placeholder text, while " Work " passes the test
        // and is shown untrimmed, leading and trailing spaces included.
        val profileName = if (currentProfile == null || currentProfile.name.trim().length <= 0) {
            null
        } else {
            currentProfile.name
        }
        composerImpl.W(-1521629351)
        val name = profileName ?: SettingsComposables.localizedText(
            "\u041f\u0440\u043e\u0444\u0438\u043b\u044c \u0441\u0435\u0440\u0432\u0438\u0441\u0430 \u043d\u0435 \u0437\u0430\u0433\u0440\u0443\u0436\u0435\u043d",
            "No service profile loaded",
            composer
        )
        composerImpl.p(false)
        val subtitle: String
        // The subtitle depends only on whether a profile exists. Without one it explains that a
        // profile comes from the key's routing headers or an onadd link, and with one it describes
        // applying the service's rules. Each branch has its own W key and closes with p(false).
        if (currentProfile == null) {
            composerImpl.W(74301249)
            subtitle = SettingsComposables.localizedText(
                "\u041f\u0440\u043e\u0444\u0438\u043b\u044c \u043f\u043e\u044f\u0432\u0438\u0442\u0441\u044f \u0430\u0432\u0442\u043e\u043c\u0430\u0442\u0438\u0447\u0435\u0441\u043a\u0438 \u0438\u0437 routing-\u0437\u0430\u0433\u043e\u043b\u043e\u0432\u043a\u0430 \u043a\u043b\u044e\u0447\u0430 \u0438\u043b\u0438 dodoapp://routing/onadd \u0441\u0441\u044b\u043b\u043a\u0438.",
                "A profile appears automatically from the key's routing headers or dodoapp://routing/onadd links.",
                composer
            )
            composerImpl.p(false)
        } else {
            composerImpl.W(74595284)
            subtitle = SettingsComposables.localizedText(
                "\u041f\u0440\u0438\u043c\u0435\u043d\u044f\u0442\u044c DIRECT/PROXY/BLOCK \u043f\u0440\u0430\u0432\u0438\u043b\u0430, \u043a\u043e\u0442\u043e\u0440\u044b\u0435 \u0441\u0435\u0440\u0432\u0438\u0441 \u043f\u0435\u0440\u0435\u0434\u0430\u0451\u0442 \u0432 \u043a\u043b\u044e\u0447\u0435.",
                "Apply DIRECT/PROXY/BLOCK rules supplied by the service with the key.",
                composer
            )
            composerImpl.p(false)
        }
        // checked needs both the enabled flag and a profile, while enabled2 needs only a profile.
        // For example, enabled true with profile null gives checked false and enabled2 false.
        // enabled false with a profile gives an unchecked switch whose enabled2 is true.
        val checked = enabled && currentProfile != null
        val enabled2 = currentProfile != null
        composerImpl.W(-1521602537)
        // With no profile the row gets null content. Otherwise SettingsLambda(2, profileSource,
        // selectedTab) supplies the content, wrapped with its own fixed key.
        val profileContent = if (currentProfile == null) {
            null
        } else {
            androidx.compose.runtime.internal.k_2.d(1816440606, SettingsLambda(2, profileSource, selectedTab), composer)
        }
        composerImpl.p(false)
        composerImpl.W(-1521592368)
        val profileSourceChanged = composerImpl.i(profileSource)
        var profileCallback = composerImpl.L()
        if (profileSourceChanged || profileCallback === empty) {
            // Unlike the two region switches, this callback is a CheckedLambda that captures
            // selectedTab. It is still rebuilt only when the check on profileSource fires, so a
            // different selectedTab holder alone does not replace it.
            profileCallback = CheckedLambda(27, profileSource, selectedTab)
            composerImpl.g0(profileCallback)
        }
        val profileOnChecked = profileCallback as (Boolean) -> Unit
        composerImpl.p(false)
        UiUtils.switchRow(hubIcon, name, subtitle, checked, enabled2, profileContent, profileOnChecked, composer, 0, 0)
        androidx.compose.foundation.layout.c_2.g(
            composer,
            androidx.compose.foundation.layout.H0_2.c(modifierBase, spacing12)
        )

        // Manual rules column.
        val rulesModifier = SettingsComposables.cardModifier(fillWidth, 0f, 6)
        // The rules card opens here, and the row and text column below nest inside it before the
        // per-mode list is emitted.
        val rulesPolicy = androidx.compose.foundation.layout.A_2.a(arrangement, alignment, composer, 0)
        val rulesKey = composerImpl.P
        val rulesLocals = composerImpl.m()
        val rulesContentModifier = androidx.compose.ui.a_2.c(composer, rulesModifier)
        composerImpl.Z()

        if (composerImpl.O) {
            composerImpl.l(nodeConstructor)
        } else {
            composerImpl.j0()
        }
        androidx.compose.runtime.b_2.w(composer, setMeasurePolicy, rulesPolicy)
        androidx.compose.runtime.b_2.w(composer, setLocals, rulesLocals)
        if (composerImpl.O || composerImpl.L() != rulesKey) {
            B.c_2.u(rulesKey, composerImpl, rulesKey, setKeyHash)
        }
        androidx.compose.runtime.b_2.w(composer, setModifier, rulesContentModifier)

        val spacing16 = 16f
        val rowModifier = androidx.compose.foundation.layout.c_2.A(modifierBase, spacing16, 14f, spacing16, spacing8)
        val centerVertically = androidx.compose.ui.c_2.o
        // This container is the only one whose policy comes from C0_2.a, with centerVertically,
        // instead of A_2.a. It holds the icon container, a spacer and the weighted text column
        // side by side.
        val rowPolicy = androidx.compose.foundation.layout.C0_2.a(
            androidx.compose.foundation.layout.j_2.a,
            centerVertically,
            composer,
            48
        )
        val rowKey = composerImpl.P
        val rowLocals = composerImpl.m()
        val rowContentModifier = androidx.compose.ui.a_2.c(composer, rowModifier)

        composerImpl.Z()
        if (composerImpl.O) {
            composerImpl.l(nodeConstructor)
        } else {
            composerImpl.j0()
        }

        androidx.compose.runtime.b_2.w(composer, setMeasurePolicy, rowPolicy)
        androidx.compose.runtime.b_2.w(composer, setLocals, rowLocals)
        if (composerImpl.O || composerImpl.L() != rowKey) {
            B.c_2.u(rowKey, composerImpl, rowKey, setKeyHash)
        }
        androidx.compose.runtime.b_2.w(composer, setModifier, rowContentModifier)

        SettingsComposables.roundedContainer(Protocol.icon, composer, 6)
        androidx.compose.foundation.layout.c_2.g(
            composer,
            androidx.compose.foundation.layout.H0_2.m(modifierBase, spacing12)
        )

        if (!(1.0f > 0.0)) {
            o.a_2.a("invalid weight; must be greater than zero")
        }
        // A weight of 1.0 with fill true lets the text column take the row width left after the
        // icon container and spacer.
        val element = LayoutWeightElement(1.0f, true)
        val textPolicy = androidx.compose.foundation.layout.A_2.a(arrangement, alignment, composer, 0)
        val textKey = composerImpl.P
        val textLocals = composerImpl.m()
        val textContentModifier = androidx.compose.ui.a_2.c(composer, element)

        composerImpl.Z()
        if (composerImpl.O) {
            composerImpl.l(nodeConstructor)
        } else {
            composerImpl.j0()
        }
        androidx.compose.runtime.b_2.w(composer, setMeasurePolicy, textPolicy)
        androidx.compose.runtime.b_2.w(composer, setLocals, textLocals)

        if (composerImpl.O || composerImpl.L() != textKey) {
            B.c_2.u(textKey, composerImpl, textKey, setKeyHash)
        }

        androidx.compose.runtime.b_2.w(composer, setModifier, textContentModifier)
        SettingsComposables.styledText(
            SettingsComposables.localizedText(
                "\u0420\u0443\u0447\u043d\u044b\u0435 \u043f\u0440\u0430\u0432\u0438\u043b\u0430",
                "Manual rules",
                composer
            ),
            15, medium, 0L, null, null, null, 0, null, composer, 432, 504
        )
        val text2 = SettingsComposables.localizedText(
            "\u0414\u043e\u043c\u0435\u043d\u044b, geosite, CIDR \u0438 geoip \u043f\u043e \u043e\u0434\u043d\u043e\u043c\u0443 \u043d\u0430 \u0441\u0442\u0440\u043e\u043a\u0443.",
            "Domains, geosite, CIDR, and geoip, one per line.",
            composer
        )
        SettingsComposables.styledText(
            text2, 12, null, ThemeColors.mutedTextColor(), null, null, null, 0, null, composer, 48, 500
        )

        // The first p(true) closes the text column and the second closes the row, so the per-mode
        // list below is emitted directly inside the rules card.
        composerImpl.p(true)
        composerImpl.p(true)

        // Rules summary per routing mode, recomputed when the tab state changes.
        val selectedTabValue = (selectedTab as androidx.compose.runtime.s0_2).h()
        composerImpl.W(403600415)
        val tabChanged = composerImpl.e(selectedTabValue)
        var cachedRules = composerImpl.L()
        val entries = RoutingMode.entries
        // The map is rebuilt only when the selectedTab value changes or no map is cached yet.
        // associateWith keeps RoutingMode.entries order and holds one Pair per constant, with
        // resolveManualRules supplying the label and subtitle for each mode from profileSource.
        if (tabChanged || cachedRules === empty) {
            cachedRules = entries.associateWith { routingMode ->
                UiUtils.resolveManualRules(profileSource, routingMode)
            }
            composerImpl.g0(cachedRules)
        }
        val rulesByMode = cachedRules as Map<RoutingMode, Pair<String, String>>
        composerImpl.p(false)
        composerImpl.W(403604986)

        // index decides whether a divider comes first. With three modes, dividers are drawn before
        // index 1 and index 2, giving two dividers between three rows and none at the top.
        entries.forEachIndexed { index, routingMode ->
            composerImpl.W(403605019)
            if (index > 0) {
                SettingsComposables.divider(0L, 0f, composer, 0)
            }
            composerImpl.p(false)

            // getValue cannot miss, because the map was built from the same RoutingMode.entries
            // that this loop walks.
            val (modeLabel, modeSubtitle) = rulesByMode.getValue(routingMode)
            val modeInfo: Pair<androidx.compose.ui.graphics.vector.f_2, String>
            // Ordinals 0, 1 and 2 each get an icon and a description. A fourth RoutingMode
            // constant would reach the else branch at index 3 and throw
            // NoWhenBranchMatchedException while the card is being built.
            when (routingMode.ordinal) {
                0 -> {
                    composerImpl.W(-977697741)
                    // Cached the same way as the hub icon, but in GeoUtils.cachedIcon02, and built
                    // with the auto-mirrored flag set to true.
                    var splitIcon = GeoUtils.cachedIcon02
                    if (splitIcon == null) {
                        val builder = androidx.compose.ui.graphics.vector.e_2("AutoMirrored.Rounded.CallSplit", true)
                        val fill = androidx.compose.ui.graphics.W_2(androidx.compose.ui.graphics.t.b)
                        val path = i2.c_2(29)
                        path.y(14.85f, 4.85f)
                        path.t(1.44f, 1.44f)
                        path.t(-2.88f, 2.88f)
                        path.t(1.42f, 1.42f)
                        path.t(2.88f, -2.88f)
                        path.t(1.44f, 1.44f)
                        path.g(0.31f, 0.31f, 0.85f, 0.09f, 0.85f, -0.36f)
                        path.I(4.5f)
                        path.g(0.0f, -0.28f, -0.22f, -0.5f, -0.5f, -0.5f)
                        path.q(-4.29f)
                        path.g(-0.45f, 0.0f, -0.67f, 0.54f, -0.36f, 0.85f)
                        path.d()
                        path.y(8.79f, 4.0f)
                        path.p(4.5f)
                        path.g(-0.28f, 0.0f, -0.5f, 0.22f, -0.5f, 0.5f)
                        path.J(4.29f)
                        path.g(0.0f, 0.45f, 0.54f, 0.67f, 0.85f, 0.35f)
                        path.s(6.29f, 7.7f)
                        path.s(11.0f, 12.4f)
                        path.I(19.0f)
                        path.g(0.0f, 0.55f, 0.45f, 1.0f, 1.0f, 1.0f)
                        path.D(1.0f, -0.45f, 1.0f, -1.0f)
                        path.J(-7.0f)
                        path.g(0.0f, -0.26f, -0.11f, -0.52f, -0.29f, -0.71f)
                        path.t(-5.0f, -5.01f)
                        path.t(1.44f, -1.44f)
                        path.g(0.31f, -0.3f, 0.09f, -0.84f, -0.36f, -0.84f)
                        path.d()
                        androidx.compose.ui.graphics.vector.e_2.a(builder, path.f as ArrayList<*>, 0, fill)
                        splitIcon = builder.b()
                        GeoUtils.cachedIcon02 = splitIcon
                    }
                    val label = SettingsComposables.localizedText(
                        "\u041e\u0442\u043a\u0440\u044b\u0432\u0430\u0442\u044c \u043d\u0430\u043f\u0440\u044f\u043c\u0443\u044e, \u0431\u0435\u0437 \u0441\u0435\u0440\u0432\u0435\u0440\u0430",
                        "Open directly, outside the connection",
                        composer
                    )
                    modeInfo = Pair(splitIcon, label)
                    composerImpl.p(false)
                }
                1 -> {
                    composerImpl.W(-977692676)
                    var lockIcon = v.d_2.j
                    if (lockIcon == null) {
                        val builder = androidx.compose.ui.graphics.vector.e_2("Rounded.VpnLock", false)
                        val fill = androidx.compose.ui.graphics.W_2(androidx.compose.ui.graphics.t.b)
                        val path = androidx.compose.runtime.u.b(19.92f, 11.0f)
                        path.g(0.44f, 3.63f, -1.52f, 5.85f, -2.02f, 6.39f)
                        path.e(17.64f, 16.58f, 16.9f, 16.0f, 16.0f, 16.0f)
                        path.q(-1.0f)
                        path.J(-3.0f)
                        path.g(0.0f, -0.55f, -0.45f, -1.0f, -1.0f, -1.0f)
                        path.p(8.0f)
                        path.J(-2.0f)
                        path.q(2.0f)
                        path.g(0.55f, 0.0f, 1.0f, -0.45f, 1.0f, -1.0f)
                        path.I(7.0f)
                        path.q(2.0f)
                        path.g(1.1f, 0.0f, 2.0f, -0.9f, 2.0f, -2.0f)
                        path.I(2.46f)
                        path.e(14.05f, 2.16f, 13.05f, 2.0f, 12.0f, 2.0f)
                        path.e(6.48f, 2.0f, 2.0f, 6.48f, 2.0f, 12.0f)
                        path.D(4.48f, 10.0f, 10.0f, 10.0f)
                        path.g(5.73f, 0.0f, 10.51f, -4.86f, 9.95f, -11.0f)
                        path.p(19.92f)
                        path.d()
                        path.y(11.0f, 19.93f)
                        path.e(7.05f, 19.44f, 4.0f, 16.08f, 4.0f, 12.0f)
                        path.g(0.0f, -0.62f, 0.08f, -1.21f, 0.21f, -1.79f)
                        path.s(9.0f, 15.0f)
                        path.J(1.0f)
                        path.g(0.0f, 1.1f, 0.9f, 2.0f, 2.0f, 2.0f)
                        path.I(19.93f)
                        path.d()
                        path.y(22.0f, 4.0f)
                        path.I(3.11f)
                        path.g(0.0f, -1.0f, -0.68f, -1.92f, -1.66f, -2.08f)
                        path.e(19.08f, 0.82f, 18.0f, 1.79f, 18.0f, 3.0f)
                        path.J(1.0f)
                        path.g(-0.55f, 0.0f, -1.0f, 0.45f, -1.0f, 1.0f)
                        path.J(3.0f)
                        path.g(0.0f, 0.55f, 0.45f, 1.0f, 1.0f, 1.0f)
                        path.q(4.0f)
                        path.g(0.55f, 0.0f, 1.0f, -0.45f, 1.0f, -1.0f)
                        path.I(5.0f)
                        path.e(23.0f, 4.45f, 22.55f, 4.0f, 22.0f, 4.0f)
                        path.d()
                        path.y(21.0f, 4.0f)
                        path.q(-2.0f)
                        path.I(3.0f)
                        path.g(0.0f, -0.55f, 0.45f, -1.0f, 1.0f, -1.0f)
                        path.D(1.0f, 0.45f, 1.0f, 1.0f)
                        path.I(4.0f)
                        path.d()
                        androidx.compose.ui.graphics.vector.e_2.a(builder, path.f as ArrayList<*>, 0, fill)
                        lockIcon = builder.b()
                        v.d_2.j = lockIcon
                    }
                    val label = SettingsComposables.localizedText(
                        "\u0412\u0441\u0435\u0433\u0434\u0430 \u043e\u0442\u043f\u0440\u0430\u0432\u043b\u044f\u0442\u044c \u0447\u0435\u0440\u0435\u0437 \u0441\u0435\u0440\u0432\u0435\u0440",
                        "Always send through the server",
                        composer
                    )
                    modeInfo = Pair(lockIcon, label)
                    composerImpl.p(false)
                }
                2 -> {
                    composerImpl.W(-977688341)
                    // The block icon comes from SettingsIcons.blockIcon() instead of a cached
                    // inline path.
                    val blockIcon = SettingsIcons.blockIcon()
                    val label = SettingsComposables.localizedText(
                        "\u0411\u043b\u043e\u043a\u0438\u0440\u043e\u0432\u0430\u0442\u044c \u0434\u043e\u043c\u0435\u043d\u044b \u0438\u043b\u0438 IP",
                        "Block domains or IPs",
                        composer
                    )
                    modeInfo = Pair(blockIcon, label)
                    composerImpl.p(false)
                }
                else -> {
                    // The else branch still closes its W group with p(false) before throwing,
                    // keeping the pairing intact.
                    composerImpl.W(-977699111)
                    composerImpl.p(false)
                    throw NoWhenBranchMatchedException()
                }
            }

            // The enum constant's name and the description chosen above become settingsRow's first
            // two arguments. The resolved rule label and subtitle go into summaryContent instead.
            val (modeIcon, modeDescription) = modeInfo
            val modeName = routingMode.name
            val fontFamily = AppTheme.fontFamily
            val titleSize = e3.a_2.D(14)
            val titleWeight = androidx.compose.ui.text.font.v_2.m
            // Both styles use AppTheme.fontFamily. The title is size 14 with medium weight, and
            // the subtitle is size 12 with no weight given.
            val titleStyle = androidx.compose.ui.text.Q_2(0L, titleSize, titleWeight, fontFamily, 0L, 0, 0L, 16777177)
            val subtitleSize = e3.a_2.D(12)
            val subtitleStyle = androidx.compose.ui.text.Q_2(0L, subtitleSize, null, fontFamily, 0L, 0, 0L, 16777181)
            val iconContent = androidx.compose.runtime.internal.k_2.d(
                -607468454,
                IconContent(modeIcon, 4),
                composer
            )
            val summaryContent = androidx.compose.runtime.internal.k_2.d(
                -575942964,
                SummaryRowContent(modeLabel, 0, modeSubtitle),
                composer
            )
            composerImpl.W(-977657491)
            // The change check is keyed on routingMode, so each row keeps its own ClickLambda(29,
            // routingMode, ruleMode). A click therefore acts through ruleMode with that row's
            // mode.
            val modeChanged = composerImpl.g(routingMode)
            var modeCallback = composerImpl.L()
            if (modeChanged || modeCallback === empty) {
                modeCallback = ClickLambda(29, routingMode, ruleMode)
                composerImpl.g0(modeCallback)
            }
            val onModeClick = modeCallback as () -> Unit
            composerImpl.p(false)
            SettingsComposables.settingsRow(
                modeName,
                modeDescription,
                null,
                titleStyle,
                subtitleStyle,
                0L,
                0L,
                null,
                false,
                iconContent,
                summaryContent,
                null,
                onModeClick,
                composer,
                805306368,
                6,
                2532
            )
        }
        // Closes the W(403604986) group opened just before the loop, after all mode rows.
        composerImpl.p(false)
        androidx.compose.foundation.layout.c_2.g(
            composer,
            androidx.compose.foundation.layout.H0_2.c(modifierBase, 6f)
        )

        // Closes the rules card. The spacer and the cnDirect switch that follow sit outside any
        // card, like the ruEverythingDirect switch.
        composerImpl.p(true)
        androidx.compose.foundation.layout.c_2.g(
            composer,
            androidx.compose.foundation.layout.H0_2.c(modifierBase, spacing12)
        )

        var exploreIcon = v.a_2.j
        if (exploreIcon == null) {
            val builder = androidx.compose.ui.graphics.vector.e_2("Rounded.TravelExplore", false)
            val fill = androidx.compose.ui.graphics.W_2(androidx.compose.ui.graphics.t.b)
            val path = androidx.compose.runtime.u.b(19.3f, 16.9f)
            path.g(0.58f, -1.01f, 0.95f, -2.23f, 0.51f, -3.65f)
            path.g(-0.53f, -1.72f, -2.04f, -3.05f, -3.84f, -3.22f)
            path.g(-2.87f, -0.28f, -5.23f, 2.07f, -4.95f, 4.95f)
            path.g(0.18f, 1.79f, 1.5f, 3.31f, 3.22f, 3.84f)
            path.g(1.43f, 0.44f, 2.64f, 0.07f, 3.65f, -0.51f)
            path.t(2.5f, 2.5f)
            path.g(0.39f, 0.39f, 1.01f, 0.39f, 1.4f, 0.0f)
            path.t(0.0f, 0.0f)
            path.g(0.39f, -0.39f, 0.39f, -1.01f, 0.0f, -1.4f)
            path.s(19.3f, 16.9f)
            path.d()
            path.y(15.5f, 17.0f)
            path.g(-1.4f, 0.0f, -2.5f, -1.1f, -2.5f, -2.5f)
            path.D(1.1f, -2.5f, 2.5f, -2.5f)
            path.D(2.5f, 1.1f, 2.5f, 2.5f)
            path.C(16.9f, 17.0f, 15.5f, 17.0f)
            path.d()
            path.y(12.0f, 20.0f)
            path.J(2.0f)
            path.e(6.48f, 22.0f, 2.0f, 17.52f, 2.0f, 12.0f)
            path.e(2.0f, 6.48f, 6.48f, 2.0f, 12.0f, 2.0f)
            path.g(4.84f, 0.0f, 8.87f, 3.44f, 9.8f, 8.0f)
            path.q(-2.07f)
            path.g(-0.64f, -2.46f, -2.4f, -4.47f, -4.73f, -5.41f)
            path.I(5.0f)
            path.g(0.0f, 1.1f, -0.9f, 2.0f, -2.0f, 2.0f)
            path.q(-2.0f)
            path.J(2.0f)
            path.g(0.0f, 0.55f, -0.45f, 1.0f, -1.0f, 1.0f)
            path.p(8.0f)
            path.J(2.0f)
            path.q(2.0f)
            path.J(3.0f)
            path.p(9.0f)
            path.t(-4.79f, -4.79f)
            path.e(4.08f, 10.79f, 4.0f, 11.38f, 4.0f, 12.0f)
            path.e(4.0f, 16.41f, 7.59f, 20.0f, 12.0f, 20.0f)
            path.d()
            androidx.compose.ui.graphics.vector.e_2.a(builder, path.f as ArrayList<*>, 0, fill)
            exploreIcon = builder.b()
            v.a_2.j = exploreIcon
        }
        val text3 = SettingsComposables.translateText("smart_routing_cn_direct", composer)
        val text4 = SettingsComposables.translateText("smart_routing_cn_direct_sub", composer)
        // Like ruEverythingDirect, cnDirect must hold a Boolean or this cast throws.
        val checked2 = cnDirect.value as Boolean
        composerImpl.W(-1521505126)
        val cnSourceChanged = composerImpl.i(profileSource)
        var cnCallback = composerImpl.L()
        if (cnSourceChanged || cnCallback === empty) {
            // Same HomeState2 class as the ruEverythingDirect callback, with cnDirect captured and
            // 1 instead of 0 as the third argument.
            cnCallback = HomeState2(profileSource, cnDirect, 1)
            composerImpl.g0(cnCallback)
        }
        val cnOnChecked = cnCallback as (Boolean) -> Unit
        composerImpl.p(false)
        // No spacer follows this switch, so the hint card starts directly below it.
        UiUtils.switchRow(exploreIcon, text3, text4, checked2, false, null, cnOnChecked, composer, 0, 48)

        // Hint column.
        val hintModifier = SettingsComposables.cardModifier(fillWidth, 0f, 7)
        val hintPolicy = androidx.compose.foundation.layout.A_2.a(arrangement, alignment, composer, 0)
        val hintKey = composerImpl.P
        val hintLocals = composerImpl.m()
        val hintContentModifier = androidx.compose.ui.a_2.c(composer, hintModifier)
        composerImpl.Z()

        if (composerImpl.O) {
            composerImpl.l(nodeConstructor)
        } else {
            composerImpl.j0()
        }

        androidx.compose.runtime.b_2.w(composer, setMeasurePolicy, hintPolicy)
        androidx.compose.runtime.b_2.w(composer, setLocals, hintLocals)
        if (composerImpl.O || composerImpl.L() != hintKey) {
            B.c_2.u(hintKey, composerImpl, hintKey, setKeyHash)
        }

        androidx.compose.runtime.b_2.w(composer, setModifier, hintContentModifier)
        // The hint uses a translated resource key, the muted colour and the shared lineHeight,
        // with weight v_2.j instead of the medium weight used by the headings.
        SettingsComposables.styledText(
            SettingsComposables.translateText("smart_routing_hint", composer),
            13,
            androidx.compose.ui.text.font.v_2.j,
            ThemeColors.mutedTextColor(),
            lineHeight,
            null,
            null,
            0,
            null,
            composer,
            25008,
            480
        )

        // Closes the hint card, the sixth and last Z() in the method. Nothing is emitted after it.
        composerImpl.p(true)
        return Unit
    }
}
