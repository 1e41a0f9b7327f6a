/*
 * Turns one callable object into one of five Compose bodies. The constructor stores three untyped
 * slots and a kind, and f(composerArg, changedArg) casts those slots to the types its branch
 * needs, emits UI and returns a shared unit value. In kind 0, every click row wraps the single
 * onAction callback in a HomeActionAdapter with its own code. The two dropdown kinds share an
 * expanded state between the menu and its dismiss handler. Every remembered click object is
 * bracketed by W(...) and p(false), and node emission is bracketed by Z() and p(true), so the
 * composer always receives balanced groups. Vector icons are built into static cache fields owned
 * by other classes and are rebuilt only while such a field is still null.
 */
package app.dodo.dalnetro.home

import actions.ActionRunner
import actions.ActionTask
import actions.MenuContent
import android.content.Context
import androidx.compose.foundation.layout.FillElement
import androidx.compose.material3.a3_2
import androidx.compose.ui.platform.AndroidCompositionLocals_androidKt
import app.dodo.dalnetro.geo.GeoUtils
import app.dodo.dalnetro.geo.SettingsComposables
import app.dodo.dalnetro.home.layout.HomeCallbacks
import app.dodo.dalnetro.home.layout.HomeScreenState
import app.dodo.dalnetro.settings.LanguageSettings
import app.dodo.dalnetro.settings.StateResetAction
import app.dodo.dalnetro.ui.AppTheme
import app.dodo.dalnetro.ui.LocalizedStrings2
import app.dodo.dalnetro.ui.ThemeColors
import app.diagnostics.DiagnosticStrings

/**
 * Composable content bodies selected by [kind]:
 * 0 - subscription card with its action row, 1 - home dropdown menu,
 * 2 - diagnostic log text, 3 - save button, otherwise - selection dropdown menu.
 */
class SubscriptionSettingsContent(
    @JvmField val first: Any?,
    @JvmField val second: Any?,
    @JvmField val third: Any?,
    @JvmField val kind: Int,
) : c3.e_2 {

    /**
     * Secondary form for the selection dropdown. It stores expanded in first, onSelect in second
     * and items in third, and fixes kind at 4. Since 4 matches none of the numbered branches, it
     * lands in else. The swapped order matters: the else branch reads third as List<*>? and second
     * as c3.c_2?, so mixing up the argument order fails there at the cast.
     */
    constructor(
        expanded: androidx.compose.runtime.n0_2?,
        items: List<*>?,
        onSelect: c3.c_2?,
    ) : this(expanded, onSelect, items, 4)

    /**
     * Called with the composer and a changed-flags value, and every branch returns the same unit
     * object. The slots are copied to locals once and each branch casts them with as. A slot
     * holding the wrong type throws ClassCastException at that cast rather than being skipped. For
     * example, kind 2 with a non-String second fails before its skip check even runs.
     */
    override fun f(composerArg: Any?, changedArg: Any?): Any? {
        val kind = this.kind
        // Shared by all branches. baseModifier starts every modifier chain except the card's.
        // emptyMarker is compared by identity against what L() returns to decide whether a click
        // object must be created. unit is the only return value of f.
        val baseModifier = androidx.compose.ui.q.a
        val emptyMarker = androidx.compose.runtime.l_2.a
        val unit = R2.p_2.a
        val second = this.second
        val third = this.third
        val first = this.first
        when (kind) {
            0 -> {
                val composer = composerArg as androidx.compose.runtime.m_2
                // The early return happens only when (changedArg and 3) == 2, for example
                // changedArg 2 or 6, and skipping.B() also returns true; then R() is called and
                // nothing is emitted. Low bits 0, 1 or 3 always fall through to full emission.
                if (((changedArg as Number).toInt() and 3) == 2) {
                    val skipping = composer as androidx.compose.runtime.t
                    if (skipping.B()) {
                        skipping.R()
                        return unit
                    }
                }
                // fillWidth is the base of both the card chain and the 48f-high header modifier,
                // so both take the same width rule.
                val fillWidth: FillElement = androidx.compose.foundation.layout.H0_2.a
                // The card chain is built from fillWidth through AppTheme.dodoGlassCard with 0f
                // and 5, and padding is then added on top of that chain.
                val cardModifier = AppTheme.dodoGlassCard(fillWidth, 0f, 5)
                val outerPadding = 16f
                val spacing = 10f
                // outerPadding (16f) is passed in three of the four positions and spacing (10f)
                // only in the second, so one edge gets a smaller padding than the other three.
                val paddedModifier = androidx.compose.foundation.layout.c_2.A(
                    cardModifier, outerPadding, spacing, outerPadding, outerPadding
                )
                // Kind 0 requires first to be a SubscriptionItem. Its isPinned decides the pin
                // icon and label key, and its qrContent decides whether the share row exists.
                // onAction and onCancel may be null and are passed on unchanged.
                val item = first as SubscriptionItem
                val pinned = item.isPinned
                val onAction = second as c3.c_2?
                val onCancel = third as c3.a_2?
                val columnPolicy = androidx.compose.foundation.layout.A_2.a(
                    androidx.compose.foundation.layout.j_2.c,
                    androidx.compose.ui.c_2.q, composer, 0
                )
                // Each layout node below follows one fixed sequence: read P and m() before Z(),
                // call l(nodeFactory) when O is true or j0() otherwise, then write measure policy,
                // locals, key hash and modifier through b_2.w. The column, header and cancel box
                // all follow this order, and the p(true) calls further down close them.
                val composerImpl = composer as androidx.compose.runtime.t
                val columnKeyHash = composerImpl.P
                val columnLocals = composerImpl.m()
                val columnModifier = androidx.compose.ui.a_2.c(composer, paddedModifier)
                val nodeFactory = androidx.compose.ui.node.m_2.b
                composerImpl.Z()
                if (composerImpl.O) {
                    composerImpl.l(nodeFactory)
                } else {
                    composerImpl.j0()
                }
                val setMeasurePolicy = androidx.compose.ui.node.m_2.f
                // Each b_2.w call pairs a setter taken from m_2 with its value. The column's
                // policy comes from A_2.a with j_2.c and c_2.q.
                androidx.compose.runtime.b_2.w(composer, setMeasurePolicy, columnPolicy)
                val setLocals = androidx.compose.ui.node.m_2.e
                androidx.compose.runtime.b_2.w(composer, setLocals, columnLocals)
                val setKeyHash = androidx.compose.ui.node.m_2.g
                // The key hash is written through B.c_2.u only when O is true or L() differs from
                // columnKeyHash by k_2.a. When the stored value already matches, the write is
                // skipped.
                if (composerImpl.O || !kotlin.jvm.internal.k_2.a(composerImpl.L(), columnKeyHash)) {
                    B.c_2.u(columnKeyHash, composerImpl, columnKeyHash, setKeyHash)
                }
                val setModifier = androidx.compose.ui.node.m_2.d
                androidx.compose.runtime.b_2.w(composer, setModifier, columnModifier)

                // Header: centered title with the cancel action aligned to the side
                val headerModifier = androidx.compose.foundation.layout.H0_2.c(fillWidth, 48f)
                // The header box gets its own policy from q.d with c_2.i. The cancel box later
                // uses c_2.c instead, and both the title and the cancel box are emitted as
                // children of this header.
                val headerPolicy = androidx.compose.foundation.layout.q.d(androidx.compose.ui.c_2.i, false)
                val headerKeyHash = composerImpl.P
                val headerLocals = composerImpl.m()
                val headerMaterialized = androidx.compose.ui.a_2.c(composer, headerModifier)
                composerImpl.Z()
                if (composerImpl.O) {
                    composerImpl.l(nodeFactory)
                } else {
                    composerImpl.j0()
                }
                androidx.compose.runtime.b_2.w(composer, setMeasurePolicy, headerPolicy)
                androidx.compose.runtime.b_2.w(composer, setLocals, headerLocals)
                if (composerImpl.O || !kotlin.jvm.internal.k_2.a(composerImpl.L(), headerKeyHash)) {
                    B.c_2.u(headerKeyHash, composerImpl, headerKeyHash, setKeyHash)
                }
                androidx.compose.runtime.b_2.w(composer, setModifier, headerMaterialized)
                // The title uses the same subscription_settings key as the settings row further
                // down, so both show the same translated text. It is sized 15 via e3.a_2.D. It is
                // also padded through c_2.z with 72f, and that padding applies only to the title.
                val title = SettingsComposables.translateText("subscription_settings", composer)
                val titleColor = ThemeColors.getBackgroundColor()
                val titleSize = e3.a_2.D(15)
                val titleWeight = androidx.compose.ui.text.font.v_2.m
                a3_2.b(
                    title, androidx.compose.foundation.layout.c_2.z(baseModifier, 72f, 0.0f, 2), titleColor, titleSize,
                    null, titleWeight, null, 0L, null, androidx.compose.ui.text.style.k_2(3), 0L, 2, false, 1, 0,
                    null, null, composer, 199728, 3120, 120272
                )
                val cancelAlignment = androidx.compose.ui.c_2.h
                // The cancel box is placed inside the header through v_2.a.a with alignment c_2.h.
                // Because of this, its position does not depend on the title's padding.
                val cancelModifier = androidx.compose.foundation.layout.v_2.a.a(baseModifier, cancelAlignment)
                val cancelPolicy = androidx.compose.foundation.layout.q.d(androidx.compose.ui.c_2.c, false)
                val cancelKeyHash = composerImpl.P
                val cancelLocals = composerImpl.m()
                val cancelMaterialized = androidx.compose.ui.a_2.c(composer, cancelModifier)
                composerImpl.Z()
                if (composerImpl.O) {
                    composerImpl.l(nodeFactory)
                } else {
                    composerImpl.j0()
                }
                androidx.compose.runtime.b_2.w(composer, setMeasurePolicy, cancelPolicy)
                androidx.compose.runtime.b_2.w(composer, setLocals, cancelLocals)
                if (composerImpl.O || !kotlin.jvm.internal.k_2.a(composerImpl.L(), cancelKeyHash)) {
                    B.c_2.u(cancelKeyHash, composerImpl, cancelKeyHash, setKeyHash)
                }
                androidx.compose.runtime.b_2.w(composer, setModifier, cancelMaterialized)
                // ToggleRow receives onCancel exactly as stored. When third held null, the row is
                // still emitted, just with a null callback.
                GeoUtils.ToggleRow(
                    SettingsComposables.translateText("cancel", composer), onCancel, false, 0L, composer, 0, 12
                )
                // These two p(true) calls close the cancel box and then the header, in reverse
                // order of their Z() calls. The column stays open until the final p(true) of this
                // branch.
                composerImpl.p(true)
                composerImpl.p(true)
                // The gap after the header is 8f. Every gap between the action rows below uses
                // spacing, 10f.
                androidx.compose.foundation.layout.c_2.g(composer, androidx.compose.foundation.layout.H0_2.c(baseModifier, 8f))

                // Pin / unpin
                var pinIcon: androidx.compose.ui.graphics.vector.f_2?
                if (pinned) {
                    // When pinned, the icon comes straight from v.a_2.c(). Otherwise the outline
                    // pin icon below is used, so pinned and unpinned rows differ in both icon and
                    // label.
                    pinIcon = v.a_2.c()
                } else {
                    // GeoUtils.cachedIcon11 is a static field. The path below runs only while it
                    // is null, and the result is stored back, so later passes reuse the same icon
                    // object.
                    pinIcon = GeoUtils.cachedIcon11
                    if (pinIcon == null) {
                        val builder = androidx.compose.ui.graphics.vector.e_2("Outlined.PushPin", false)
                        val fill = androidx.compose.ui.graphics.W_2(androidx.compose.ui.graphics.t.b)
                        val path = i2.c_2(29)
                        path.y(14.0f, 4.0f)
                        path.J(5.0f)
                        path.g(0.0f, 1.12f, 0.37f, 2.16f, 1.0f, 3.0f)
                        path.p(9.0f)
                        path.g(0.65f, -0.86f, 1.0f, -1.9f, 1.0f, -3.0f)
                        path.I(4.0f)
                        path.p(14.0f)
                        path.y(17.0f, 2.0f)
                        path.p(7.0f)
                        path.e(6.45f, 2.0f, 6.0f, 2.45f, 6.0f, 3.0f)
                        path.g(0.0f, 0.55f, 0.45f, 1.0f, 1.0f, 1.0f)
                        path.g(0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f)
                        path.t(1.0f, 0.0f)
                        path.J(5.0f)
                        path.g(0.0f, 1.66f, -1.34f, 3.0f, -3.0f, 3.0f)
                        path.J(2.0f)
                        path.q(5.97f)
                        path.J(7.0f)
                        path.t(1.0f, 1.0f)
                        path.t(1.0f, -1.0f)
                        path.J(-7.0f)
                        path.p(19.0f)
                        path.J(-2.0f)
                        path.g(0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f)
                        path.g(-1.66f, 0.0f, -3.0f, -1.34f, -3.0f, -3.0f)
                        path.I(4.0f)
                        path.t(1.0f, 0.0f)
                        path.g(0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f)
                        path.g(0.55f, 0.0f, 1.0f, -0.45f, 1.0f, -1.0f)
                        path.e(18.0f, 2.45f, 17.55f, 2.0f, 17.0f, 2.0f)
                        path.s(17.0f, 2.0f)
                        path.d()
                        // The path nodes in path.f are added to the builder with fill t.b, and b()
                        // then produces the icon. Only the result of b() is ever assigned to the
                        // cache field.
                        androidx.compose.ui.graphics.vector.e_2.a(builder, path.f as ArrayList<*>, 0, fill)
                        pinIcon = builder.b()
                        GeoUtils.cachedIcon11 = pinIcon
                    }
                }
                // The label key follows pinned: unpin_subscription for a pinned item,
                // pin_subscription otherwise.
                val pinLabel = SettingsComposables.translateText(
                    if (pinned) "unpin_subscription" else "pin_subscription", composer
                )
                // A new HomeActionAdapter is built and stored with g0 in two cases: when
                // g(onAction) reports true, or when L() returns emptyMarker. Otherwise the object
                // L() returned is used as is. A changed onAction therefore always yields a fresh
                // adapter for this row.
                composerImpl.W(2092262347)
                val pinChanged = composerImpl.g(onAction)
                var pinClick = composerImpl.L()
                if (pinChanged || pinClick === emptyMarker) {
                    // All four rows wrap the same onAction and differ only by the first argument:
                    // 5 here, 6 for settings, 7 for share and 8 for delete.
                    pinClick = HomeActionAdapter(5, onAction)
                    composerImpl.g0(pinClick)
                }
                val onPin = pinClick as c3.a_2
                composerImpl.p(false)
                // Non-delete rows pass false as the third argument with trailing 0 and 4. The
                // delete row passes true with 384 and 0.
                HomeComponents.IconWithLabel(pinIcon, pinLabel, false, onPin, composer, 0, 4)

                // Subscription settings
                androidx.compose.foundation.layout.c_2.g(composer, androidx.compose.foundation.layout.H0_2.c(baseModifier, spacing))
                // The settings icon comes ready from v.b_2.h(), with no null check or local build.
                val settingsIcon = v.b_2.h()
                val settingsLabel = SettingsComposables.translateText("subscription_settings", composer)
                composerImpl.W(2092267184)
                val settingsChanged = composerImpl.g(onAction)
                var settingsClick = composerImpl.L()
                if (settingsChanged || settingsClick === emptyMarker) {
                    settingsClick = HomeActionAdapter(6, onAction)
                    composerImpl.g0(settingsClick)
                }
                val onSettings = settingsClick as c3.a_2
                composerImpl.p(false)
                HomeComponents.IconWithLabel(settingsIcon, settingsLabel, false, onSettings, composer, 0, 4)

                // QR sharing is offered only when the item has QR content
                composerImpl.W(2092269205)
                // Only null hides the share row. A non-null qrContent of any value, even an empty
                // one, shows it.
                if (item.qrContent != null) {
                    androidx.compose.foundation.layout.c_2.g(composer, androidx.compose.foundation.layout.H0_2.c(baseModifier, spacing))
                    // v.b_2.e caches the QR icon. Each square and dot below is a separate path
                    // with its own fill object of color t.b, and all of them are added to one
                    // builder before b().
                    var qrIcon = v.b_2.e
                    if (qrIcon == null) {
                        val builder = androidx.compose.ui.graphics.vector.e_2("Rounded.QrCode", false)
                        val black = androidx.compose.ui.graphics.t.b
                        val topLeftFill = androidx.compose.ui.graphics.W_2(black)
                        val topLeftSquare = i2.c_2(29)
                        topLeftSquare.y(5.0f, 11.0f)
                        topLeftSquare.q(4.0f)
                        topLeftSquare.g(1.1f, 0.0f, 2.0f, -0.9f, 2.0f, -2.0f)
                        topLeftSquare.I(5.0f)
                        topLeftSquare.g(0.0f, -1.1f, -0.9f, -2.0f, -2.0f, -2.0f)
                        topLeftSquare.p(5.0f)
                        topLeftSquare.e(3.9f, 3.0f, 3.0f, 3.9f, 3.0f, 5.0f)
                        topLeftSquare.J(4.0f)
                        topLeftSquare.e(3.0f, 10.1f, 3.9f, 11.0f, 5.0f, 11.0f)
                        topLeftSquare.d()
                        topLeftSquare.y(5.0f, 5.0f)
                        topLeftSquare.q(4.0f)
                        topLeftSquare.J(4.0f)
                        topLeftSquare.p(5.0f)
                        topLeftSquare.I(5.0f)
                        topLeftSquare.d()
                        androidx.compose.ui.graphics.vector.e_2.a(builder, topLeftSquare.f as ArrayList<*>, 0, topLeftFill)
                        val bottomLeftFill = androidx.compose.ui.graphics.W_2(black)
                        val bottomLeftSquare = i2.c_2(29)
                        bottomLeftSquare.y(5.0f, 21.0f)
                        bottomLeftSquare.q(4.0f)
                        bottomLeftSquare.g(1.1f, 0.0f, 2.0f, -0.9f, 2.0f, -2.0f)
                        bottomLeftSquare.J(-4.0f)
                        bottomLeftSquare.g(0.0f, -1.1f, -0.9f, -2.0f, -2.0f, -2.0f)
                        bottomLeftSquare.p(5.0f)
                        bottomLeftSquare.g(-1.1f, 0.0f, -2.0f, 0.9f, -2.0f, 2.0f)
                        bottomLeftSquare.J(4.0f)
                        bottomLeftSquare.e(3.0f, 20.1f, 3.9f, 21.0f, 5.0f, 21.0f)
                        bottomLeftSquare.d()
                        bottomLeftSquare.y(5.0f, 15.0f)
                        bottomLeftSquare.q(4.0f)
                        bottomLeftSquare.J(4.0f)
                        bottomLeftSquare.p(5.0f)
                        bottomLeftSquare.I(15.0f)
                        bottomLeftSquare.d()
                        androidx.compose.ui.graphics.vector.e_2.a(builder, bottomLeftSquare.f as ArrayList<*>, 0, bottomLeftFill)
                        val topRightFill = androidx.compose.ui.graphics.W_2(black)
                        val topRightSquare = i2.c_2(29)
                        topRightSquare.y(13.0f, 5.0f)
                        topRightSquare.J(4.0f)
                        topRightSquare.g(0.0f, 1.1f, 0.9f, 2.0f, 2.0f, 2.0f)
                        topRightSquare.q(4.0f)
                        topRightSquare.g(1.1f, 0.0f, 2.0f, -0.9f, 2.0f, -2.0f)
                        topRightSquare.I(5.0f)
                        topRightSquare.g(0.0f, -1.1f, -0.9f, -2.0f, -2.0f, -2.0f)
                        topRightSquare.q(-4.0f)
                        topRightSquare.e(13.9f, 3.0f, 13.0f, 3.9f, 13.0f, 5.0f)
                        topRightSquare.d()
                        topRightSquare.y(19.0f, 9.0f)
                        topRightSquare.q(-4.0f)
                        topRightSquare.I(5.0f)
                        topRightSquare.q(4.0f)
                        topRightSquare.I(9.0f)
                        topRightSquare.d()
                        androidx.compose.ui.graphics.vector.e_2.a(builder, topRightSquare.f as ArrayList<*>, 0, topRightFill)
                        val cornerDotFill = androidx.compose.ui.graphics.W_2(black)
                        val cornerDot = i2.c_2(29)
                        cornerDot.y(21.0f, 20.5f)
                        cornerDot.J(-1.0f)
                        cornerDot.g(0.0f, -0.28f, -0.22f, -0.5f, -0.5f, -0.5f)
                        cornerDot.q(-1.0f)
                        cornerDot.g(-0.28f, 0.0f, -0.5f, 0.22f, -0.5f, 0.5f)
                        cornerDot.J(1.0f)
                        cornerDot.g(0.0f, 0.28f, 0.22f, 0.5f, 0.5f, 0.5f)
                        cornerDot.q(1.0f)
                        cornerDot.e(20.78f, 21.0f, 21.0f, 20.78f, 21.0f, 20.5f)
                        cornerDot.d()
                        androidx.compose.ui.graphics.vector.e_2.a(builder, cornerDot.f as ArrayList<*>, 0, cornerDotFill)
                        val upperLeftDotFill = androidx.compose.ui.graphics.W_2(black)
                        val upperLeftDot = i2.c_2(29)
                        upperLeftDot.y(13.0f, 13.5f)
                        upperLeftDot.J(1.0f)
                        upperLeftDot.g(0.0f, 0.28f, 0.22f, 0.5f, 0.5f, 0.5f)
                        upperLeftDot.q(1.0f)
                        upperLeftDot.g(0.28f, 0.0f, 0.5f, -0.22f, 0.5f, -0.5f)
                        upperLeftDot.J(-1.0f)
                        upperLeftDot.g(0.0f, -0.28f, -0.22f, -0.5f, -0.5f, -0.5f)
                        upperLeftDot.q(-1.0f)
                        upperLeftDot.e(13.22f, 13.0f, 13.0f, 13.22f, 13.0f, 13.5f)
                        upperLeftDot.d()
                        androidx.compose.ui.graphics.vector.e_2.a(builder, upperLeftDot.f as ArrayList<*>, 0, upperLeftDotFill)
                        val centerDotFill = androidx.compose.ui.graphics.W_2(black)
                        val centerDot = i2.c_2(29)
                        centerDot.y(16.5f, 15.0f)
                        centerDot.q(-1.0f)
                        centerDot.g(-0.28f, 0.0f, -0.5f, 0.22f, -0.5f, 0.5f)
                        centerDot.J(1.0f)
                        centerDot.g(0.0f, 0.28f, 0.22f, 0.5f, 0.5f, 0.5f)
                        centerDot.q(1.0f)
                        centerDot.g(0.28f, 0.0f, 0.5f, -0.22f, 0.5f, -0.5f)
                        centerDot.J(-1.0f)
                        centerDot.e(17.0f, 15.22f, 16.78f, 15.0f, 16.5f, 15.0f)
                        centerDot.d()
                        androidx.compose.ui.graphics.vector.e_2.a(builder, centerDot.f as ArrayList<*>, 0, centerDotFill)
                        val lowerLeftDotFill = androidx.compose.ui.graphics.W_2(black)
                        val lowerLeftDot = i2.c_2(29)
                        lowerLeftDot.y(13.0f, 17.5f)
                        lowerLeftDot.J(1.0f)
                        lowerLeftDot.g(0.0f, 0.28f, 0.22f, 0.5f, 0.5f, 0.5f)
                        lowerLeftDot.q(1.0f)
                        lowerLeftDot.g(0.28f, 0.0f, 0.5f, -0.22f, 0.5f, -0.5f)
                        lowerLeftDot.J(-1.0f)
                        lowerLeftDot.g(0.0f, -0.28f, -0.22f, -0.5f, -0.5f, -0.5f)
                        lowerLeftDot.q(-1.0f)
                        lowerLeftDot.e(13.22f, 17.0f, 13.0f, 17.22f, 13.0f, 17.5f)
                        lowerLeftDot.d()
                        androidx.compose.ui.graphics.vector.e_2.a(builder, lowerLeftDot.f as ArrayList<*>, 0, lowerLeftDotFill)
                        val bottomDotFill = androidx.compose.ui.graphics.W_2(black)
                        val bottomDot = i2.c_2(29)
                        bottomDot.y(15.5f, 21.0f)
                        bottomDot.q(1.0f)
                        bottomDot.g(0.28f, 0.0f, 0.5f, -0.22f, 0.5f, -0.5f)
                        bottomDot.J(-1.0f)
                        bottomDot.g(0.0f, -0.28f, -0.22f, -0.5f, -0.5f, -0.5f)
                        bottomDot.q(-1.0f)
                        bottomDot.g(-0.28f, 0.0f, -0.5f, 0.22f, -0.5f, 0.5f)
                        bottomDot.J(1.0f)
                        bottomDot.e(15.0f, 20.78f, 15.22f, 21.0f, 15.5f, 21.0f)
                        bottomDot.d()
                        androidx.compose.ui.graphics.vector.e_2.a(builder, bottomDot.f as ArrayList<*>, 0, bottomDotFill)
                        val lowerMiddleDotFill = androidx.compose.ui.graphics.W_2(black)
                        val lowerMiddleDot = i2.c_2(29)
                        lowerMiddleDot.y(17.5f, 19.0f)
                        lowerMiddleDot.q(1.0f)
                        lowerMiddleDot.g(0.28f, 0.0f, 0.5f, -0.22f, 0.5f, -0.5f)
                        lowerMiddleDot.J(-1.0f)
                        lowerMiddleDot.g(0.0f, -0.28f, -0.22f, -0.5f, -0.5f, -0.5f)
                        lowerMiddleDot.q(-1.0f)
                        lowerMiddleDot.g(-0.28f, 0.0f, -0.5f, 0.22f, -0.5f, 0.5f)
                        lowerMiddleDot.J(1.0f)
                        lowerMiddleDot.e(17.0f, 18.78f, 17.22f, 19.0f, 17.5f, 19.0f)
                        lowerMiddleDot.d()
                        androidx.compose.ui.graphics.vector.e_2.a(builder, lowerMiddleDot.f as ArrayList<*>, 0, lowerMiddleDotFill)
                        val upperRightDotFill = androidx.compose.ui.graphics.W_2(black)
                        val upperRightDot = i2.c_2(29)
                        upperRightDot.y(18.5f, 13.0f)
                        upperRightDot.q(-1.0f)
                        upperRightDot.g(-0.28f, 0.0f, -0.5f, 0.22f, -0.5f, 0.5f)
                        upperRightDot.J(1.0f)
                        upperRightDot.g(0.0f, 0.28f, 0.22f, 0.5f, 0.5f, 0.5f)
                        upperRightDot.q(1.0f)
                        upperRightDot.g(0.28f, 0.0f, 0.5f, -0.22f, 0.5f, -0.5f)
                        upperRightDot.J(-1.0f)
                        upperRightDot.e(19.0f, 13.22f, 18.78f, 13.0f, 18.5f, 13.0f)
                        upperRightDot.d()
                        androidx.compose.ui.graphics.vector.e_2.a(builder, upperRightDot.f as ArrayList<*>, 0, upperRightDotFill)
                        val rightDotFill = androidx.compose.ui.graphics.W_2(black)
                        val rightDot = i2.c_2(29)
                        rightDot.y(19.5f, 17.0f)
                        rightDot.q(1.0f)
                        rightDot.g(0.28f, 0.0f, 0.5f, -0.22f, 0.5f, -0.5f)
                        rightDot.J(-1.0f)
                        rightDot.g(0.0f, -0.28f, -0.22f, -0.5f, -0.5f, -0.5f)
                        rightDot.q(-1.0f)
                        rightDot.g(-0.28f, 0.0f, -0.5f, 0.22f, -0.5f, 0.5f)
                        rightDot.J(1.0f)
                        rightDot.e(19.0f, 16.78f, 19.22f, 17.0f, 19.5f, 17.0f)
                        rightDot.d()
                        androidx.compose.ui.graphics.vector.e_2.a(builder, rightDot.f as ArrayList<*>, 0, rightDotFill)
                        qrIcon = builder.b()
                        v.b_2.e = qrIcon
                    }
                    // The share label is the only label not resolved through translateText. The
                    // Context is read from the composition local
                    // AndroidCompositionLocals_androidKt.b, and
                    // LanguageSettings.fromContext(context).languageCode selects the language for
                    // the shareSubscriptionQR key.
                    val context = composerImpl.k(AndroidCompositionLocals_androidKt.b) as Context
                    val shareLabel = LocalizedStrings2.translate(
                        LanguageSettings.fromContext(context).languageCode,
                        "shareSubscriptionQR"
                    )
                    composerImpl.W(2092276724)
                    val shareChanged = composerImpl.g(onAction)
                    var shareClick = composerImpl.L()
                    if (shareChanged || shareClick === emptyMarker) {
                        // Code 7 sends the share click through the same onAction as the other
                        // rows.
                        shareClick = HomeActionAdapter(7, onAction)
                        composerImpl.g0(shareClick)
                    }
                    val onShare = shareClick as c3.a_2
                    composerImpl.p(false)
                    HomeComponents.IconWithLabel(qrIcon, shareLabel, false, onShare, composer, 0, 4)
                }
                // Closes the group opened before the qrContent check.
                composerImpl.p(false)

                // Delete
                androidx.compose.foundation.layout.c_2.g(composer, androidx.compose.foundation.layout.H0_2.c(baseModifier, spacing))
                // SettingsComposables.cachedIcon10 uses the same build-while-null pattern as the
                // pin icon. Its path is started with u.b(6.0f, 19.0f) rather than a fresh i2.c_2.
                var deleteIcon = SettingsComposables.cachedIcon10
                if (deleteIcon == null) {
                    val builder = androidx.compose.ui.graphics.vector.e_2("Outlined.DeleteOutline", false)
                    val fill = androidx.compose.ui.graphics.W_2(androidx.compose.ui.graphics.t.b)
                    val path = androidx.compose.runtime.u.b(6.0f, 19.0f)
                    path.g(0.0f, 1.1f, 0.9f, 2.0f, 2.0f, 2.0f)
                    path.q(8.0f)
                    path.g(1.1f, 0.0f, 2.0f, -0.9f, 2.0f, -2.0f)
                    path.s(18.0f, 7.0f)
                    path.s(6.0f, 7.0f)
                    path.J(12.0f)
                    path.d()
                    path.y(8.0f, 9.0f)
                    path.q(8.0f)
                    path.J(10.0f)
                    path.s(8.0f, 19.0f)
                    path.s(8.0f, 9.0f)
                    path.d()
                    path.y(15.5f, 4.0f)
                    path.t(-1.0f, -1.0f)
                    path.q(-5.0f)
                    path.t(-1.0f, 1.0f)
                    path.s(5.0f, 4.0f)
                    path.J(2.0f)
                    path.q(14.0f)
                    path.s(19.0f, 4.0f)
                    path.q(-3.5f)
                    path.d()
                    androidx.compose.ui.graphics.vector.e_2.a(builder, path.f as ArrayList<*>, 0, fill)
                    deleteIcon = builder.b()
                    SettingsComposables.cachedIcon10 = deleteIcon
                }
                // The delete row uses code 8 and is the only row passing true as IconWithLabel's
                // third argument.
                val deleteLabel = SettingsComposables.translateText("delete", composer)
                composerImpl.W(2092283598)
                val deleteChanged = composerImpl.g(onAction)
                var deleteClick = composerImpl.L()
                if (deleteChanged || deleteClick === emptyMarker) {
                    deleteClick = HomeActionAdapter(8, onAction)
                    composerImpl.g0(deleteClick)
                }
                val onDelete = deleteClick as c3.a_2
                composerImpl.p(false)
                HomeComponents.IconWithLabel(deleteIcon, deleteLabel, true, onDelete, composer, 384, 0)
                // Closes the outer column opened before the header. Nothing else is emitted for
                // kind 0 after this.
                composerImpl.p(true)
                return unit
            }
            // In kind 1, first is the expanded state, second a HomeScreenState and third the
            // HomeCallbacks. The last two are handed, together with expanded and 2, to MenuContent
            // as the menu body.
            1 -> {
                val composer = composerArg as androidx.compose.runtime.m_2
                val changed = (changedArg as Number).toInt()
                val expanded = first as androidx.compose.runtime.n0_2
                if ((changed and 3) == 2) {
                    val skipping = composer as androidx.compose.runtime.t
                    if (skipping.B()) {
                        skipping.R()
                        return unit
                    }
                }
                val isExpanded = expanded.value as Boolean
                // elevation (0f) serves as both the x half of the packed offset and an elevation
                // argument. shadowElevation 12f is passed separately. Worked offset: 0f has raw
                // bits 0 and 8f has raw bits 0x41000000, so offset is 0x0000000041000000.
                val elevation = 0f
                // Packed offset: x in the high 32 bits, y in the low 32 bits
                val offset = (elevation.toRawBits().toLong() shl 32) or (8f.toRawBits().toLong() and 0xffffffffL)
                val containerColor = ThemeColors.getSurfaceColor()
                val shadowElevation = 12f
                // This menu uses border width 0.8f and sizes 260f and 300f through H0_2.n. The
                // selection menu uses 1f, 280f and 340f.
                val border = androidx.compose.foundation.s.a(0.8f, ThemeColors.getBorderColor())
                val sizeModifier = androidx.compose.foundation.layout.H0_2.n(baseModifier, 260f, 300f)
                val composerImpl = composer as androidx.compose.runtime.t
                // The dismiss handler is created only when L() returns emptyMarker. No input goes
                // through g, so unlike the onAction-keyed adapters of kind 0, a new expanded state
                // does not trigger a rebuild.
                composerImpl.W(-1921844785)
                var dismiss = composerImpl.L()
                if (dismiss === emptyMarker) {
                    dismiss = ActionTask(expanded, 12)
                    composerImpl.g0(dismiss)
                }
                val onDismiss = dismiss as c3.a_2
                composerImpl.p(false)
                // Receives isExpanded, onDismiss, the size modifier and the packed offset, then
                // color, both elevations and the border. The content is wrapped by k_2.d with its
                // own key and the composer.
                androidx.compose.material3.i_2.a(
                    isExpanded, onDismiss, sizeModifier, offset, null, null, null, containerColor, elevation,
                    shadowElevation, border,
                    androidx.compose.runtime.internal.k_2.d(
                        -907083334,
                        MenuContent(second as HomeScreenState, third as HomeCallbacks, expanded, 2),
                        composerImpl
                    ), composerImpl, 905973168, 48, 112
                )
                return unit
            }
            // In kind 2, first is a nullable language, second the log text and third a state whose
            // Boolean value flags a failed read. The casts on first and second run before the skip
            // check.
            2 -> {
                val composer = composerArg as androidx.compose.runtime.m_2
                val changed = (changedArg as Number).toInt()
                val language = first as String?
                val logText = second as String
                if ((changed and 3) == 2) {
                    val skipping = composer as androidx.compose.runtime.t
                    if (skipping.B()) {
                        skipping.R()
                        return unit
                    }
                }
                val loadFailed: androidx.compose.runtime.v1_2 = third as androidx.compose.runtime.n0_2
                // Priority order: a true failure flag wins even when logText has content.
                // Otherwise an empty logText shows the diagnostic_logs_empty entry for language.
                // Otherwise logText itself is shown. Example: flag false with logText "" gives the
                // lookup result.
                val message = if (loadFailed.value as Boolean) {
                    // select receives the language plus two fixed texts, the second of which is
                    // the English one.
                    DiagnosticStrings.select(
                        language,
                        "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u0440\u043e\u0447\u0438\u0442\u0430\u0442\u044c \u043b\u043e\u0433\u0438. \u041f\u043e\u0432\u0442\u043e\u0440\u043d\u0430\u044f \u043f\u043e\u043f\u044b\u0442\u043a\u0430 \u0432\u044b\u043f\u043e\u043b\u043d\u044f\u0435\u0442\u0441\u044f \u0430\u0432\u0442\u043e\u043c\u0430\u0442\u0438\u0447\u0435\u0441\u043a\u0438.",
                        "Could not read logs. Retrying automatically."
                    )
                } else if (logText.length == 0) {
                    DiagnosticStrings.lookup("diagnostic_logs_empty", language)
                } else {
                    logText
                }
                // Text size is 12 with line height 17.4 and font family i_2.h. The color depends
                // only on logText. A failure message shown over non-empty logText uses the
                // background color, while any message over an empty logText uses the secondary
                // color.
                val fontSize = e3.a_2.D(12)
                val fontWeight = androidx.compose.ui.text.font.v_2.j
                val lineHeight = e3.a_2.C(17.4)
                a3_2.b(
                    message, null,
                    if (logText.length == 0) ThemeColors.getTextSecondaryColor() else ThemeColors.getBackgroundColor(),
                    fontSize, null, fontWeight, androidx.compose.ui.text.font.i_2.h, 0L, null, null, lineHeight, 0,
                    false, 0, 0, null, null, composer, 199680, 6, 129938
                )
                return unit
            }
            // In kind 3, first is an optional callback, and second and third are states that
            // ActionRunner receives along with it.
            3 -> {
                val composer = composerArg as androidx.compose.runtime.m_2
                val changed = (changedArg as Number).toInt()
                val onSave = first as c3.e_2?
                if ((changed and 3) == 2) {
                    val skipping = composer as androidx.compose.runtime.t
                    if (skipping.B()) {
                        skipping.R()
                        return unit
                    }
                }
                val saveLabel = SettingsComposables.translateText("save", composer)
                val composerImpl = composer as androidx.compose.runtime.t
                // Only g(onSave) and emptyMarker decide whether a new ActionRunner is built.
                // firstState and secondState are not passed to g, so a change in either alone
                // keeps the object L() returned.
                composerImpl.W(-349323354)
                val saveChanged = composerImpl.g(onSave)
                val firstState = second as androidx.compose.runtime.n0_2
                val secondState = third as androidx.compose.runtime.n0_2
                var saveClick = composerImpl.L()
                if (saveChanged || saveClick === emptyMarker) {
                    saveClick = ActionRunner(onSave, firstState, secondState, 24)
                    composerImpl.g0(saveClick)
                }
                val onClick = saveClick as c3.a_2
                composerImpl.p(false)
                // The button receives only the translated save label and the remembered click. All
                // remaining parameters stay at the values shown.
                SettingsComposables.PrimaryButton(saveLabel, onClick, null, false, 0.0f, null, null, composerImpl, 0, 124)
                return unit
            }
            else -> {
                // Any kind outside 0 to 3 lands here, in practice 4 from the secondary
                // constructor. first is the expanded state, third the item list and second the
                // selection callback.
                val composer = composerArg as androidx.compose.runtime.m_2
                val changed = (changedArg as Number).toInt()
                val expanded = first as androidx.compose.runtime.n0_2
                if ((changed and 3) == 2) {
                    val skipping = composer as androidx.compose.runtime.t
                    if (skipping.B()) {
                        skipping.R()
                        return unit
                    }
                }
                // isExpanded requires a Boolean value. For the offset below: 76f has raw bits
                // 0x42980000 and -64f has 0xC2800000. toLong() sign-extends that negative Int, so
                // without the mask it would set all high 32 bits; with it, offset is
                // 0x42980000C2800000.
                val isExpanded = expanded.value as Boolean
                // Packed offset: x in the high 32 bits, y in the low 32 bits
                val offset = (76f.toRawBits().toLong() shl 32) or ((-64f).toRawBits().toLong() and 0xffffffffL)
                val containerColor = ThemeColors.getSurfaceColor()
                // The same 0f is passed for both elevation arguments, where the home menu passes
                // 12f for the second.
                val elevation = 0f
                val border = androidx.compose.foundation.s.a(1f, ThemeColors.getBorderColor())
                val sizeModifier = androidx.compose.foundation.layout.H0_2.n(baseModifier, 280f, 340f)
                val composerImpl = composer as androidx.compose.runtime.t
                // The dismiss handler is created only once, like in kind 1, but as
                // StateResetAction(expanded, 8) instead of an ActionTask.
                composerImpl.W(29363048)
                var dismiss = composerImpl.L()
                if (dismiss === emptyMarker) {
                    dismiss = StateResetAction(expanded, 8)
                    composerImpl.g0(dismiss)
                }
                val onDismiss = dismiss as c3.a_2
                composerImpl.p(false)
                // MenuContent gets the items from third and onSelect from second, with final
                // argument 3, wrapped under its own key through k_2.d.
                androidx.compose.material3.i_2.a(
                    isExpanded, onDismiss, sizeModifier, offset, null, null, null, containerColor, elevation,
                    elevation, border,
                    androidx.compose.runtime.internal.k_2.d(
                        933026316,
                        MenuContent(third as List<*>?, second as c3.c_2?, expanded, 3),
                        composerImpl
                    ), composerImpl, 905973168, 48, 112
                )
                return unit
            }
        }
    }
}
