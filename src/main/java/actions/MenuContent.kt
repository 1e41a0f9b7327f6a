/*
 * Draws four kinds of Compose content, chosen by kind, from one composable lambda object. Kind 0
 * is the floating bird: it places the bird on a screen edge, animates it between a hidden and a
 * docked offset, follows drags, shows at most one speech bubble, and sizes the expanded panel.
 * Kind 1 collects MainActivity state and method references for SettingsScreen. Kind 2 builds the
 * fixed add-server menu through menuItem, and any other kind builds one item per AddServerMethod
 * in a list. Each branch first checks whether it can skip, then caches its callbacks so they are
 * rebuilt only when their keys change.
 */
package actions

import R2.i_2
import androidx.compose.animation.core.N0_2
import androidx.compose.foundation.layout.H0_2
import androidx.compose.runtime.m_2
import androidx.compose.runtime.n0_2
import androidx.compose.runtime.t
import androidx.compose.runtime.v1_2
import androidx.compose.runtime.w1_2
import androidx.compose.ui.platform.J0_2
import app.dodo.dalnetro.MainActionHandler
import app.dodo.dalnetro.MainActions
import app.dodo.dalnetro.MainActivity
import app.dodo.dalnetro.MainActivityActionRef
import app.dodo.dalnetro.MainActivityFunctionAdapter
import app.dodo.dalnetro.geo.AppUiHelpers
import app.dodo.dalnetro.geo.SettingsComposables
import app.dodo.dalnetro.geo.SettingsIcons
import app.dodo.dalnetro.geo.UiUtils
import app.dodo.dalnetro.home.AddServerMethod
import app.dodo.dalnetro.home.AppInfo
import app.dodo.dalnetro.home.IconContent
import app.dodo.dalnetro.home.MethodSelectAction
import app.dodo.dalnetro.home.layout.HomeCallbacks
import app.dodo.dalnetro.home.layout.HomeScreenState
import app.dodo.dalnetro.ui.PressEffects
import app.dodo.dalnetro.ui.ThemeColors
import c3.a_2
import c3.c_2
import c3.f_2

/**
 * The payload, owner and holder fields mean different things for each kind. For kind 0 they are
 * the bird graphic, the BirdViewModel and the BirdUiState holder. For kind 1 they are AppInfo,
 * MainActivity and the extra settings text. For kind 2 they are HomeScreenState, HomeCallbacks and
 * the menu state. For other kinds they are the method list, the selection callback and the menu
 * state. A wrong kind or mismatched argument types fails at the casts in c.
 */
class MenuContent(@JvmField val payload: Any?, @JvmField val owner: Any?, @JvmField val holder: Any?, @JvmField val kind: Int) : f_2 {
    /**
     * Every branch either returns unit early after the skip check or returns unit at its end. The
     * only exceptions are the F0.c_2 throws for an edge or method ordinal that has no branch.
     */
    override fun c(receiver: Any?, composerArg: Any?, changedArg: Any?): Any? {
        val modifierCompanion = androidx.compose.ui.q.a
        val empty = androidx.compose.runtime.l_2.a
        val unit = R2.p_2.a
        // Any kind above 2 falls into the list-menu branch, so only 0, 1 and 2 select the special
        // bodies.
        when (kind) {
            0 -> {
                val scope = receiver as androidx.compose.foundation.layout.z_2
                val composer = composerArg as m_2
                val changed = (changedArg as Number).toInt()
                val viewModel = owner as BirdViewModel
                val stateHolder = holder as n0_2
                val scopeDensity = scope.a
                val constraints = scope.b
                // Skips recomposition when the scope is unchanged
                val dirty = if ((changed and 6) == 0) changed or (if ((composer as t).g(scope)) 4 else 2) else changed
                if ((dirty and 0x13) == 18) {
                    val skipComposer = composer as t
                    if (skipComposer.B()) {
                        skipComposer.R()
                        return unit
                    }
                }
                val localDensity: w1_2 = J0_2.h
                val tVar = composer as t
                val density = tVar.k(localDensity) as X.c_2
                // Both limits come from the scope constraints as floats. They feed the placement
                // math, the panel layout and the drag handlers' bounds, so all of these agree on
                // one container size.
                val maxWidth = X.a_2.h(constraints).toFloat()
                val maxHeight = X.a_2.g(constraints).toFloat()
                // All bird distances below scale with birdPx, so a density or birdSize change
                // moves the dock, hidden and bubble positions together.
                val birdPx = density.v(BirdComposables.birdSize)
                val position = (stateHolder.getValue() as BirdUiState).position
                // Example: with birdPx 100, margin is 90, inset is 6 and doubleMargin is 180. The
                // margin keeps the bird's slide range away from the corners, and the inset pushes
                // it slightly off the very edge.
                val margin = birdPx * 0.9f
                val inset = 0.06f * birdPx
                val doubleMargin = 2 * margin
                val fraction = position.fraction
                // fraction spreads the bird along the free span between the two margins. Example:
                // width 1000, margin 90, fraction 0.5 gives 820 × 0.5 + 90 = 500. Math.max stops a
                // container narrower than 180 from producing a negative span; with width 150 the
                // result is 90 whatever the fraction.
                val alongX = Math.max(maxWidth - doubleMargin, 0f) * fraction + margin
                val alongY = Math.max(maxHeight - doubleMargin, 0f) * fraction + margin
                // Point where the bird docks on its edge
                val dock: i_2 = when (position.edge.ordinal) {
                    // Ordinals 0 and 1 dock on the left and right sides using alongY, and 2 and 3
                    // dock on the top and bottom using alongX. Adding an edge value without a
                    // branch here reaches the throw.
                    0 -> i_2(inset, alongY)
                    1 -> i_2(maxWidth - inset, alongY)
                    2 -> i_2(alongX, inset)
                    3 -> i_2(alongX, maxHeight - inset)
                    else -> throw F0.c_2()
                }
                // The pair stores its two values as objects, so they are read back and unboxed to
                // floats for the arithmetic below.
                val dockX = (dock.a() as Number).toFloat()
                val dockY = (dock.b() as Number).toFloat()
                val edge = (stateHolder.getValue() as BirdUiState).position.edge
                // Hidden position lies one bird size beyond the dock point, past the edge
                val hiddenX = dockX + when (edge.ordinal) {
                    // Example: a dock at (6, 500) on edge 0 with birdPx 100 gives a hidden point
                    // of (-94, 500), fully off screen to the left. Only the coordinate across the
                    // edge moves; the other stays at the dock value.
                    0 -> -birdPx
                    1 -> birdPx
                    else -> 0f
                }
                val hiddenY = dockY + when (edge.ordinal) {
                    2 -> -birdPx
                    3 -> birdPx
                    else -> 0f
                }
                // Offsets are packed as two float bit patterns in one long
                var offset = (hiddenX.toRawBits().toLong() shl 32) or (hiddenY.toRawBits().toLong() and 0xffffffffL)
                // dragState is created only when the stored slot holds the empty marker, so it
                // survives recomposition. It starts as null, and null means no drag is in
                // progress; the drag handlers write into it.
                tVar.W(687570306)
                var dragState = tVar.L()
                if (dragState === empty) {
                    dragState = androidx.compose.runtime.b_2.q(null)
                    tVar.g0(dragState)
                }
                val dragOffset = dragState as n0_2
                tVar.p(false)
                // The target offset has a fixed priority: a live drag offset wins, otherwise the
                // dock point when shown is true, otherwise the hidden point computed above.
                // Reordering these checks would let the shown state override the finger position
                // during a drag.
                val dragged = dragOffset.getValue() as D.b_2?
                if (dragged != null) {
                    offset = dragged.a
                } else if ((stateHolder.getValue() as BirdUiState).shown) {
                    // Packed the same way as the hidden offset. Masking the Y bits matters: a
                    // negative float such as -94f has its sign bit set, and without the mask its
                    // toLong value would fill the upper 32 bits and corrupt X.
                    offset = (dockX.toRawBits().toLong() shl 32) or (dockY.toRawBits().toLong() and 0xffffffffL)
                }
                // While dragging, a separately built spec from b0_2 replaces
                // BirdComposables.animationSpec, so the bird follows the finger under different
                // timing than the show and hide slide.
                val animationSpec: androidx.compose.animation.core.o_2 =
                    if ((dragOffset.getValue() as D.b_2?) != null) androidx.compose.animation.core.b0_2() else BirdComposables.animationSpec
                // The animated value chases whichever target the priority above chose and is
                // labelled "bird". Its current value is what the bird is drawn at and what the
                // drag callbacks read as the start point.
                val animatedOffset: v1_2 = androidx.compose.animation.core.j_2.c(D.b_2(offset), N0_2.f, animationSpec, null, "bird", tVar, 24576, 8)
                tVar.W(687579666)
                // The bird, its callbacks and any bubble are composed only while the panel is
                // collapsed. Expanding removes them entirely rather than hiding them.
                if (!(stateHolder.getValue() as BirdUiState).expanded) {
                    val birdState = stateHolder.getValue() as BirdUiState
                    val birdGraphic = payload as androidx.compose.ui.graphics.C_2
                    val currentOffset = (animatedOffset.getValue() as D.b_2).a
                    val isDragging = (dragOffset.getValue() as D.b_2?) != null
                    val tapTarget = owner as BirdViewModel
                    tVar.W(687583307)
                    // The tap reference points at BirdViewModel.tapBird and is rebuilt only when
                    // the view model instance changes or nothing usable was stored yet.
                    val tapChanged = tVar.i(tapTarget)
                    var tapRef = tVar.L()
                    if (tapChanged || tapRef === empty) {
                        tapRef = BirdFunctionReference(0, tapTarget, BirdViewModel::class.java, "tapBird", "tapBird()V", 0, 3)
                        tVar.g0(tapRef)
                    }
                    val tapFunction = tapRef as kotlin.jvm.internal.h_2
                    tVar.p(false)
                    val onTap = tapFunction as a_2
                    tVar.W(687584968)
                    // The drag-start action captures the animated offset and the drag holder, so
                    // it is keyed on both the animation object and the view model.
                    val dragStartChanged = tVar.g(animatedOffset) or tVar.i(viewModel)
                    var dragStartAction = tVar.L()
                    if (dragStartChanged || dragStartAction === empty) {
                        dragStartAction = ComposeActions(viewModel, animatedOffset, dragOffset, 1)
                        tVar.g0(dragStartAction)
                    }
                    val onDragStart = dragStartAction as a_2
                    tVar.p(false)
                    tVar.W(687587562)
                    // The drag handler is rebuilt whenever birdPx, the animation or either
                    // container dimension changes. This keeps the bounds it was built with equal
                    // to the current layout after a resize or rotation.
                    val dragChanged = tVar.d(birdPx) or tVar.g(animatedOffset) or tVar.d(maxWidth) or tVar.d(maxHeight)
                    var dragHandler = tVar.L()
                    if (dragChanged || dragHandler === empty) {
                        dragHandler = BirdDragHandler(birdPx, maxWidth, maxHeight, dragOffset, animatedOffset)
                        tVar.g0(dragHandler)
                    }
                    val onDrag = dragHandler as c_2
                    tVar.p(false)
                    tVar.W(687596212)
                    // The drag-end handler is keyed like the drag handler, plus the view model,
                    // which it receives as dragEndTarget. Its container dimensions therefore stay
                    // current too.
                    val dragEndChanged = tVar.g(animatedOffset) or tVar.i(viewModel) or tVar.d(maxWidth) or tVar.d(maxHeight)
                    val dragEndTarget = owner as BirdViewModel
                    var dragEndHandler = tVar.L()
                    if (dragEndChanged || dragEndHandler === empty) {
                        dragEndHandler = BirdDragEndHandler(dragEndTarget, maxWidth, maxHeight, dragOffset, animatedOffset)
                        tVar.g0(dragEndHandler)
                    }
                    val onDragEnd = dragEndHandler as a_2
                    tVar.p(false)
                    // isDragging is taken from the same null check that chose the target offset,
                    // so the bird's drag look and its movement never disagree.
                    BirdComposables.Bird(birdState, birdGraphic, currentOffset, isDragging, onTap, onDragStart, onDrag, onDragEnd, tVar, 0)
                    val introText = (stateHolder.getValue() as BirdUiState).introText
                    // At most one bubble shows, in a fixed order: intro first, then hint, then
                    // message. All of them are suppressed while a drag offset exists.
                    if ((dragOffset.getValue() as D.b_2?) == null && introText != null) {
                        tVar.W(-159067373)
                        // Bubbles anchor at the dock point rather than the animated offset, so
                        // they point at the bird's resting place even while the slide animation is
                        // still running.
                        val anchor = (dockX.toRawBits().toLong() shl 32) or (dockY.toRawBits().toLong() and 0xffffffffL)
                        val introTarget = owner as BirdViewModel
                        tVar.W(687607920)
                        val introChanged = tVar.i(introTarget)
                        var dismissRef = tVar.L()
                        if (introChanged || dismissRef === empty) {
                            // Dismissing the intro calls BirdViewModel.dismissIntro. The reference
                            // is cached against the view model, like the tap reference.
                            dismissRef = BirdFunctionReference(0, introTarget, BirdViewModel::class.java, "dismissIntro", "dismissIntro()V", 0, 4)
                            tVar.g0(dismissRef)
                        }
                        val dismissFunction = dismissRef as kotlin.jvm.internal.h_2
                        tVar.p(false)
                        BirdComposables.IntroBubble(introText, edge, anchor, birdPx, maxWidth, dismissFunction as a_2, tVar, 0)
                        tVar.p(false)
                    } else if ((dragOffset.getValue() as D.b_2?) == null && (stateHolder.getValue() as BirdUiState).hintVisible) {
                        tVar.W(-158904406)
                        val hint = (stateHolder.getValue() as BirdUiState).hint
                        val anchor = (dockX.toRawBits().toLong() shl 32) or (dockY.toRawBits().toLong() and 0xffffffffL)
                        // The hint bubble has no callback, so it cannot be dismissed from here; it
                        // disappears once hintVisible turns false.
                        BirdComposables.HintBubble(hint, edge, anchor, birdPx, maxWidth, tVar, 0)
                        tVar.p(false)
                    } else if ((dragOffset.getValue() as D.b_2?) == null && (stateHolder.getValue() as BirdUiState).message != null) {
                        tVar.W(-158755265)
                        val messageState = stateHolder.getValue() as BirdUiState
                        val anchor = (dockX.toRawBits().toLong() shl 32) or (dockY.toRawBits().toLong() and 0xffffffffL)
                        val messageTarget = owner as BirdViewModel
                        // The message bubble receives the whole state and the view model, unlike
                        // the other bubbles, which receive only their text.
                        BirdComposables.MessageBubble(messageState, edge, anchor, birdPx, maxWidth, messageTarget, tVar, 0)
                        tVar.p(false)
                    } else {
                        // This empty branch keeps the group structure balanced when no bubble is
                        // shown.
                        tVar.W(-158652438)
                        tVar.p(false)
                    }
                }
                tVar.p(false)
                // The expanded flag drives the overlay built by OverlayContent for the view model,
                // with 200 ms specs on both sides. It is composed before the panel, which is
                // composed next.
                androidx.compose.animation.J_2.c(
                    (stateHolder.getValue() as BirdUiState).expanded,
                    null,
                    androidx.compose.animation.d0_2.b(androidx.compose.animation.core.f_2.p(200, 0, null, 6), 2),
                    androidx.compose.animation.d0_2.c(androidx.compose.animation.core.f_2.p(200, 0, null, 6), 2),
                    null,
                    androidx.compose.runtime.internal.k_2.d(-1439124295, OverlayContent(0, viewModel), tVar),
                    tVar,
                    200064,
                    18
                )
                // The panel's preferred size is a share of the available height: 0.66 for a large
                // panel and 0.46 otherwise. Each share is paired with its own minimum and maximum.
                // Example: 700 available gives a preferred 462 against 260 and 560 for a large
                // panel, or 322 against 220 and 400 for a small one.
                val largePanel = (stateHolder.getValue() as BirdUiState).largePanel
                val unbounded = Float.POSITIVE_INFINITY
                val preferredSize: X.f_2
                val minPanelSize: X.f_2
                val maxPanelSize: X.f_2
                if (largePanel) {
                    // available is derived from the same constraint value that gave maxHeight.
                    // When X.a_2.c reports it false, available becomes infinite and the preferred
                    // size is infinite too, leaving the result to the bounds passed to coerceIn.
                    val available = if (X.a_2.c(constraints)) scopeDensity.t0(X.a_2.g(constraints)) else unbounded
                    preferredSize = X.f_2(available * 0.66f)
                    minPanelSize = X.f_2(260f)
                    maxPanelSize = X.f_2(560f)
                } else {
                    val available = if (X.a_2.c(constraints)) scopeDensity.t0(X.a_2.g(constraints)) else unbounded
                    preferredSize = X.f_2(available * 0.46f)
                    minPanelSize = X.f_2(220f)
                    maxPanelSize = X.f_2(400f)
                }
                // coerceIn returns an object, so the result is cast back to X.f_2 and its value
                // taken as the panel size.
                val panelSize = (SettingsComposables.coerceIn(preferredSize, minPanelSize, maxPanelSize) as X.f_2).c
                val expanded = (stateHolder.getValue() as BirdUiState).expanded
                val alignment = androidx.compose.ui.c_2.i
                // The panel is aligned in the scope by the c_2.i alignment. It enters with a 220
                // ms spec combined with a 0.9 factor on a spring-style spec, and exits over 180 ms
                // with a matching 0.9 factor.
                androidx.compose.animation.J_2.c(
                    expanded,
                    androidx.compose.foundation.layout.v_2.a.a(modifierCompanion, alignment),
                    androidx.compose.animation.d0_2.b(androidx.compose.animation.core.f_2.p(220, 0, null, 6), 2)
                        .a(androidx.compose.animation.d0_2.d(androidx.compose.animation.core.f_2.o(0.68f, 200.0f, null, 4), 0.9f)),
                    androidx.compose.animation.d0_2.c(androidx.compose.animation.core.f_2.p(180, 0, null, 6), 2)
                        .a(androidx.compose.animation.d0_2.e(androidx.compose.animation.core.f_2.p(180, 0, null, 6), 0.9f)),
                    null,
                    androidx.compose.runtime.internal.k_2.d(
                        -961267806,
                        BirdPanelContent(payload as androidx.compose.ui.graphics.C_2, panelSize, scope, owner as BirdViewModel, stateHolder),
                        tVar
                    ),
                    tVar,
                    200064,
                    16
                )
                return unit
            }

            1 -> {
                // Kind 1 receives a Boolean visibility flag instead of a layout scope. It is part
                // of the skip check and is passed to SettingsScreen as visible.
                val visible = receiver as Boolean
                val composer = composerArg as m_2
                var changed = (changedArg as Number).toInt()
                val activity = owner as MainActivity
                if ((changed and 6) == 0) {
                    changed = changed or (if ((composer as t).h(visible)) 4 else 2)
                }
                if ((changed and 0x13) == 18) {
                    val skipComposer = composer as t
                    if (skipComposer.B()) {
                        skipComposer.R()
                        return unit
                    }
                }
                val appInfo = payload as AppInfo
                val title = appInfo.title
                val subtitle = appInfo.subtitle
                // The hardware id is read from a state holder on the activity, so a change to it
                // recomposes the settings screen.
                val hwid = activity.hwidState.getValue() as String
                val tVar = composer as t
                tVar.W(1069633071)
                val copyChanged = tVar.i(activity)
                var copyRef = tVar.L()
                if (copyChanged || copyRef === empty) {
                    // Each activity callback is a method reference on MainActivity, and the method
                    // name and signature strings passed to the reference type must match the
                    // activity's methods. This one targets copyHwid.
                    copyRef = MainActivityActionRef(0, activity, MainActivity::class.java, "copyHwid", "copyHwid()V", 0, 5)
                    tVar.g0(copyRef)
                }
                val copyFunction = copyRef as kotlin.jvm.internal.h_2
                // This single helper call both checks the activity and stands in for closing the
                // previous group. The openSetting reference is rebuilt only when it returns true
                // or nothing usable was stored.
                val openChanged = androidx.compose.runtime.u.m(tVar, false, 1069633746, activity)
                var openRef = tVar.L()
                if (openChanged || openRef === empty) {
                    openRef = MainActivityFunctionAdapter(1, activity, MainActivity::class.java, "openSetting", "openSetting(Lapp/dodo/dalnetro/settings/SettingsDestination;)V", 0, 15)
                    tVar.g0(openRef)
                }
                val openFunction = openRef as kotlin.jvm.internal.h_2
                tVar.p(false)
                // The dark-theme value comes from ThemeColors rather than the activity, while
                // changes to it go back through setDarkTheme on the activity.
                val darkTheme = ThemeColors.isDarkTheme()
                tVar.W(1069640467)
                val themeChanged = tVar.i(activity)
                var themeRef = tVar.L()
                if (themeChanged || themeRef === empty) {
                    themeRef = MainActivityFunctionAdapter(1, activity, MainActivity::class.java, "setDarkTheme", "setDarkTheme(Z)V", 0, 16)
                    tVar.g0(themeRef)
                }
                val themeFunction = themeRef as kotlin.jvm.internal.h_2
                tVar.p(false)
                val dynamicColor = activity.isDynamicColor()
                val autoConnect = activity.autoConnectState.getValue() as Boolean
                val killSwitch = activity.isKillSwitchEnabled()
                val batteryOptimizationIgnored = activity.isBatteryOptimizationIgnored()
                // Permission counts as granted either when the activity reports that none is
                // needed, or when its permission state holds true. The state is not consulted when
                // none is needed.
                val permissionGranted = !activity.needsPermission() || (activity.permissionGrantedState.getValue() as Boolean)
                // holder is cast to String here, so kind 1 needs a String holder where the other
                // kinds need a state object.
                val extraText = holder as String
                val onCopyHwid = copyFunction as a_2
                val onOpenSetting = openFunction as c_2
                tVar.W(1069636607)
                val aboutChanged = tVar.i(activity)
                var aboutAction = tVar.L()
                if (aboutChanged || aboutAction === empty) {
                    // MainActions and MainActionHandler each receive a selector number with the
                    // activity. The about action uses 24 and the battery action uses 25, and the
                    // handlers use 2 and 3. They are cached against the activity, like the method
                    // references.
                    aboutAction = MainActions(24, activity)
                    tVar.g0(aboutAction)
                }
                val onAboutClick = aboutAction as a_2
                tVar.p(false)
                val onDarkThemeChange = themeFunction as c_2
                tVar.W(1069644499)
                val dynamicColorChanged = tVar.i(activity)
                var dynamicColorAction = tVar.L()
                if (dynamicColorChanged || dynamicColorAction === empty) {
                    dynamicColorAction = MainActionHandler(2, activity)
                    tVar.g0(dynamicColorAction)
                }
                val onDynamicColorChange = dynamicColorAction as c_2
                val killSwitchChanged = androidx.compose.runtime.u.m(tVar, false, 1069651615, activity)
                var killSwitchAction = tVar.L()
                if (killSwitchChanged || killSwitchAction === empty) {
                    killSwitchAction = MainActionHandler(3, activity)
                    tVar.g0(killSwitchAction)
                }
                val onKillSwitchChange = killSwitchAction as c_2
                val batteryChanged = androidx.compose.runtime.u.m(tVar, false, 1069634525, activity)
                var batteryAction = tVar.L()
                if (batteryChanged || batteryAction === empty) {
                    batteryAction = MainActions(25, activity)
                    tVar.g0(batteryAction)
                }
                val onBatteryOptimizationClick = batteryAction as a_2
                tVar.p(false)
                // The arguments are positional and several share a type: many are Boolean or one
                // of two callback types. Swapping two of them compiles but wires the wrong setting
                // to the wrong switch.
                SettingsComposables.SettingsScreen(
                    title, subtitle, hwid, extraText, onCopyHwid, onOpenSetting, onAboutClick, darkTheme, onDarkThemeChange,
                    dynamicColor, onDynamicColorChange, autoConnect, killSwitch, onKillSwitchChange, onBatteryOptimizationClick,
                    batteryOptimizationIgnored, visible, permissionGranted, tVar, 0, (changed shl 18) and 0x380000
                )
                return unit
            }

            2 -> {
                // Kind 2 always adds the manual and clipboard entries, and adds the QR entry first
                // only when the home state reports qrScanAvailable.
                val callbacks = owner as HomeCallbacks
                val composer = composerArg as m_2
                val changed = (changedArg as Number).toInt()
                if ((changed and 0x11) == 16) {
                    val skipComposer = composer as t
                    if (skipComposer.B()) {
                        skipComposer.R()
                        return unit
                    }
                }
                val tVar = composer as t
                tVar.W(-1911471878)
                // The group around the QR entry is opened and closed whether or not the entry is
                // added, so the group structure stays the same when QR support changes.
                if ((payload as HomeScreenState).qrScanAvailable) {
                    val menuState = holder as n0_2
                    val qrIcon = v.c_2.i()
                    val qrLabel = UiUtils.stringByKey("scan_qr_code", tVar)
                    menuItem(callbacks, menuState, AddServerMethod.QR, qrIcon, qrLabel, tVar)
                }
                tVar.p(false)
                // holder is cast again for each entry, and all three items share the same menu
                // state object.
                val manualMenuState = holder as n0_2
                val manualIcon = SettingsIcons.manualEntryIcon()
                val manualLabel = UiUtils.stringByKey("enter_manually", tVar)
                menuItem(callbacks, manualMenuState, AddServerMethod.MANUAL, manualIcon, manualLabel, tVar)
                val clipboardMenuState = holder as n0_2
                val clipboardIcon = AppUiHelpers.clipboardIcon()
                val clipboardLabel = UiUtils.stringByKey("clipboard", tVar)
                menuItem(callbacks, clipboardMenuState, AddServerMethod.CLIPBOARD, clipboardIcon, clipboardLabel, tVar)
                return unit
            }

            else -> {
                // The other kinds build one menu item per element of payload, in list order. An
                // empty list composes nothing, and a duplicate method produces a duplicate item.
                val composer = composerArg as m_2
                val changed = (changedArg as Number).toInt()
                if ((changed and 0x11) == 16) {
                    val skipComposer = composer as t
                    if (skipComposer.B()) {
                        skipComposer.R()
                        return unit
                    }
                }
                val methods = payload as List<*>
                val onSelect = owner as c_2
                val menuState = holder as n0_2
                @Suppress("UNCHECKED_CAST")
                for (method in methods as Iterable<AddServerMethod>) {
                    // Ordinals 0, 1 and 2 get the same icons and labels that kind 2 gives QR,
                    // MANUAL and CLIPBOARD. Reordering AddServerMethod would therefore mislabel
                    // entries here, and any other ordinal throws.
                    val entry: i_2 = when (method.ordinal) {
                        0 -> {
                            val tVar = composer as t
                            tVar.W(-222554012)
                            val qrIcon = v.c_2.i()
                            val qrLabel = UiUtils.stringByKey("scan_qr_code", tVar)
                            val pair = i_2(qrIcon, qrLabel)
                            tVar.p(false)
                            pair
                        }

                        1 -> {
                            val tVar = composer as t
                            tVar.W(-222550786)
                            val manualIcon = SettingsIcons.manualEntryIcon()
                            val manualLabel = UiUtils.stringByKey("enter_manually", tVar)
                            val pair = i_2(manualIcon, manualLabel)
                            tVar.p(false)
                            pair
                        }

                        2 -> {
                            val tVar = composer as t
                            tVar.W(-222547648)
                            val clipboardIcon = AppUiHelpers.clipboardIcon()
                            val clipboardLabel = UiUtils.stringByKey("clipboard", tVar)
                            val pair = i_2(clipboardIcon, clipboardLabel)
                            tVar.p(false)
                            pair
                        }

                        else -> {
                            val tVar = composer as t
                            tVar.W(-222555744)
                            tVar.p(false)
                            // The group is closed before the throw, so the composer's groups are
                            // balanced when the exception leaves the loop.
                            throw F0.c_2()
                        }
                    }
                    val icon = entry.a() as androidx.compose.ui.graphics.vector.f_2
                    val label = entry.b() as String
                    // Each item remembers its own press effect with a 12f value. The call returns
                    // the interaction source and the modifier, which are passed together to the
                    // item below.
                    val press = PressEffects.rememberPressEffect(p.e_2.b(12f), composer, 0)
                    val interactionSource = press.a() as androidx.compose.foundation.interaction.l_2
                    val pressModifier = press.b() as androidx.compose.ui.t
                    // The item is 56f tall here, against 58f in menuItem, and only this version
                    // adds the press modifier.
                    val itemModifier = H0_2.c(modifierCompanion, 56f).c(pressModifier)
                    val padding = androidx.compose.foundation.layout.c_2.d(2f, 18f)
                    val text = androidx.compose.runtime.internal.k_2.d(-1131715415, LabelContent(label, 19), composer)
                    val tVar = composer as t
                    tVar.W(-222531717)
                    // The select action captures onSelect, method and menuState. It is rebuilt
                    // when onSelect or method changes, so a list whose contents change does not
                    // reuse an action built for another method.
                    val selectChanged = tVar.g(onSelect) or tVar.g(method)
                    var selectAction = tVar.L()
                    if (selectChanged || selectAction === empty) {
                        selectAction = MethodSelectAction(onSelect, method, menuState, 1)
                        tVar.g0(selectAction)
                    }
                    val onClick = selectAction as a_2
                    tVar.p(false)
                    // The label and icon are passed as composable lambdas wrapping LabelContent
                    // and IconContent, with the press effect's interaction source shared with the
                    // item.
                    androidx.compose.material3.i_2.b(
                        text, onClick, itemModifier,
                        androidx.compose.runtime.internal.k_2.d(-1284031764, IconContent(icon, 5), tVar),
                        null, false, null, padding, interactionSource, tVar, 12585990, 112
                    )
                }
                return unit
            }
        }
    }

    companion object {
        /**
         * menuItem draws one fixed add-server item for kind 2. It opens its own group and closes
         * it at the end, so every call leaves the composer as it found it.
         */
        @JvmStatic
        fun menuItem(callbacks: HomeCallbacks, menuState: n0_2, method: AddServerMethod, icon: androidx.compose.ui.graphics.vector.f_2, label: String, composer: t) {
            composer.W(-1280136020)
            // The item is 58f tall with 2f and 16f padding and carries no press effect, which
            // makes these items look different from the list-built ones.
            val modifier = H0_2.c(androidx.compose.ui.q.a, 58f)
            val padding = androidx.compose.foundation.layout.c_2.d(2f, 16f)
            val text = androidx.compose.runtime.internal.k_2.d(1805375196, LabelContent(label, 9), composer)
            composer.W(1274218256)
            // The click action captures callbacks, method and menuState together. It is rebuilt
            // only when callbacks changes or nothing usable was stored yet, since each call site
            // passes a fixed method.
            val callbacksChanged = composer.g(callbacks)
            var action = composer.L()
            if (callbacksChanged || action === androidx.compose.runtime.l_2.a) {
                action = ComposeActions(callbacks, method, menuState, 17)
                composer.g0(action)
            }
            val onClick = action as a_2
            composer.p(false)
            // No interaction source is passed here, unlike the list-built items, which share
            // theirs with the press effect.
            androidx.compose.material3.i_2.b(
                text, onClick, modifier,
                androidx.compose.runtime.internal.k_2.d(-335562183, IconContent(icon, 1), composer),
                null, false, null, padding, null, composer, 12586374, 368
            )
            // This closes the group opened at the start of menuItem; removing it would leave
            // groups unbalanced for whatever the caller composes next.
            composer.p(false)
        }
    }
}
