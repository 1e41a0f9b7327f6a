/*
 * Renders the home screen and a dialog as composable bodies, with one class serving three roles
 * picked by variant. The home-screen variant reads state and callbacks from MainActivity and hands
 * them all to HomeCards.content. Each callback is cached in the composer's slots, so it is rebuilt
 * only when the activity instance changes. The dialog-surface variant sizes, shapes and borders a
 * surface, then fills it with a new dialog-content instance that carries the same title, flag and
 * slots. The dialog-content variant lays out a column: an optional title, an optional weighted
 * scroll body, then a row of leading and trailing slots.
 */
package app.dodo.dalnetro.ui

import app.layout.ActionAdapter

import androidx.compose.foundation.E_2
import androidx.compose.foundation.layout.C0_2
import androidx.compose.foundation.layout.C_2
import androidx.compose.foundation.layout.E0_2
import androidx.compose.foundation.layout.FillElement
import androidx.compose.foundation.layout.H0_2
import androidx.compose.foundation.layout.LayoutWeightElement
import androidx.compose.material3.M2_2
import androidx.compose.material3.a3_2
import androidx.compose.runtime.A0_2
import androidx.compose.runtime.H_2
import androidx.compose.runtime.f0_2
import androidx.compose.ui.layout.L_2

import app.dodo.dalnetro.ActivityBiCallback
import app.dodo.dalnetro.ActivityComposableContent
import app.dodo.dalnetro.AllowedKinds
import app.dodo.dalnetro.MainActivity
import app.dodo.dalnetro.MainActivityDarkThemeRef
import app.dodo.dalnetro.MainActionHandler
import app.dodo.dalnetro.NoArgActivityRef
import app.dodo.dalnetro.SingleArgActivityRef
import app.dodo.dalnetro.home.ConnectionState
import app.dodo.dalnetro.home.HomeComponents
import app.dodo.dalnetro.home.HomeCards
import app.dodo.dalnetro.home.HomeDerivedState
import app.dodo.dalnetro.home.HomeState2
import app.dodo.dalnetro.home.HomeTexts
import app.dodo.dalnetro.home.PingRefreshLock

import java.util.Locale

/**
 * Composable bodies of the home screen and its dialog, chosen by [variant]:
 * 0 is the dialog content, 1 the dialog surface and any other value the home screen.
 */
class HomeScreenContent : c3.e_2 {
    /**
     * Chooses which body f runs. The activity constructor always sets it to 2, while the slot
     * constructor receives it from its caller, and 0 and 1 are the values used in this code.
     */
    @JvmField
    val variant: Int

    /**
     * These fields hold different types depending on the variant. On the home screen, primary is
     * the HomeState2, secondary the MainActivity and content the HomeTexts. In the dialog
     * variants, primary is the scroll body, secondary the leading buttons and content the trailing
     * slot. Each branch of f casts them back, so a variant paired with the wrong constructor fails
     * with a ClassCastException.
     */
    @JvmField
    val primary: Any?

    @JvmField
    val secondary: Any?

    @JvmField
    val text: String?

    @JvmField
    val content: Any?

    @JvmField
    val flag: Boolean

    /**
     * Builds the home-screen body. Because variant is fixed at 2, f always takes its else branch
     * for instances made here.
     */
    constructor(activity: MainActivity, state: HomeState2, texts: HomeTexts, text: String?, flag: Boolean) {
        variant = 2
        primary = state
        secondary = activity
        this.text = text
        content = texts
        this.flag = flag
    }

    /**
     * Builds a dialog body from composable slots. Variant 1 calls this with variant 0 to create
     * its inner content, so both dialog variants read the same set of fields.
     */
    constructor(
        text: String?,
        primary: c3.e_2?,
        flag: Boolean,
        secondary: c3.e_2?,
        content: androidx.compose.runtime.internal.e_2,
        variant: Int,
    ) {
        this.variant = variant
        this.text = text
        this.primary = primary
        this.flag = flag
        this.secondary = secondary
        this.content = content
    }

    /**
     * Runs the body chosen by variant, with o1 as the composer and o2 as the changed-bits Int.
     * Every path returns the same unit value, so callers get nothing back beyond what is emitted.
     */
    override fun f(o1: Any?, o2: Any?): Any? {
        val unit = R2.p_2.a
        when (variant) {
            0 -> {
                val composer = o1 as androidx.compose.runtime.m_2
                val changed = (o2 as Number).toInt()
                // When the low two bits of the changed mask equal 2 and B() returns true, R() is
                // called and the method returns without emitting anything. Any other mask, such as
                // 0 or 1, always runs the layout below.
                if ((changed and 3) == 2) {
                    val skipping = composer as androidx.compose.runtime.t
                    if (skipping.B()) {
                        skipping.R()
                        return unit
                    }
                }
                // The value 24 fills the first three padding arguments and 18 the last. The 18 is
                // also the height given to the spacer after the scroll body, which keeps the body
                // and the button row that far apart.
                val outer = 24f
                val bottom = 18f
                val modifier = androidx.compose.ui.q.a
                val padded = androidx.compose.foundation.layout.c_2.A(modifier, outer, outer, outer, bottom)
                // These casts match what the slot constructor stored. Primary and secondary may be
                // null, but content must be non-null or the cast to the slot type throws.
                val scrollContent = primary as c3.e_2?
                val leading = secondary as c3.e_2?
                val trailing = content as androidx.compose.runtime.internal.e_2

                // Column holding the title, the scrollable body and the button row
                val columnPolicy: C_2 = androidx.compose.foundation.layout.A_2.a(
                    androidx.compose.foundation.layout.j_2.c,
                    androidx.compose.ui.c_2.q, composer, 0
                )
                // Every layout node below follows the same sequence. It reads the hash and locals,
                // resolves the modifier, then creates the node when O is true or reuses the
                // existing one. Finally it sets the measure policy, locals, hash and modifier in
                // that order before emitting children.
                val impl = composer as androidx.compose.runtime.t
                val hash = impl.P
                val locals: A0_2 = impl.m()
                val columnModifier = androidx.compose.ui.a_2.c(composer, padded)
                val constructor = androidx.compose.ui.node.m_2.b
                impl.Z()
                if (impl.O) {
                    impl.l(constructor)
                } else {
                    impl.j0()
                }
                val setMeasurePolicy = androidx.compose.ui.node.m_2.f
                androidx.compose.runtime.b_2.w(composer, setMeasurePolicy, columnPolicy)
                val setLocals = androidx.compose.ui.node.m_2.e
                androidx.compose.runtime.b_2.w(composer, setLocals, locals)
                val setHash = androidx.compose.ui.node.m_2.g
                // The hash is written only on first insertion or when the stored value differs
                // from the current one. This avoids rewriting it on every recomposition.
                if (impl.O || impl.L() != hash) {
                    B.c_2.u(hash, impl, hash, setHash)
                }
                val setModifier = androidx.compose.ui.node.m_2.d
                androidx.compose.runtime.b_2.w(composer, setModifier, columnModifier)
                // The title block is opened with W and closed with p(false) even when title is
                // null, so the group structure is the same on both paths.
                impl.W(-958700509)
                val title = this.text
                // With a null text, neither the title nor its spacer is emitted, so the scroll
                // body or button row starts right below the top padding.
                if (title != null) {
                    a3_2.b(
                        title, null, AppColors.contentColor(), e3.a_2.D(16), null, androidx.compose.ui.text.font.v_2.l,
                        null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 199680, 0, 131026
                    )
                    // The 16 spacer separates the title from whatever follows, whether that is the
                    // scroll body or the button row.
                    androidx.compose.foundation.layout.c_2.g(composer, H0_2.c(modifier, 16f))
                }
                impl.p(false)
                impl.W(-958693665)
                // With no scroll body, neither the weighted box nor the 18 spacer is emitted, and
                // the button row follows the title directly.
                if (scrollContent != null) {
                    if (!(1.0f > 0.0)) {
                        o.a_2.a("invalid weight; must be greater than zero")
                    }
                    // A weight of 1.0 with fill set to false lets the body take the column's
                    // leftover space without being forced to fill it. This keeps the title above
                    // and the row below laid out at their own sizes.
                    val weighted = androidx.compose.foundation.s.t(
                        LayoutWeightElement(1.0f, false),
                        androidx.compose.foundation.s.s(composer), true
                    )
                    // Box that scrolls the body
                    val boxPolicy: L_2 = androidx.compose.foundation.layout.q.d(androidx.compose.ui.c_2.c, false)
                    val boxHash = impl.P
                    val boxLocals: A0_2 = impl.m()
                    val boxModifier = androidx.compose.ui.a_2.c(composer, weighted)
                    impl.Z()
                    if (impl.O) {
                        impl.l(constructor)
                    } else {
                        impl.j0()
                    }
                    androidx.compose.runtime.b_2.w(composer, setMeasurePolicy, boxPolicy)
                    androidx.compose.runtime.b_2.w(composer, setLocals, boxLocals)
                    if (impl.O || impl.L() != boxHash) {
                        B.c_2.u(boxHash, impl, boxHash, setHash)
                    }
                    androidx.compose.runtime.b_2.w(composer, setModifier, boxModifier)
                    // The body is composed with AppColors.contentColor() provided through this
                    // composition local, so text inside the slot picks up that color unless it
                    // sets its own.
                    val contentColorLocal: H_2 = androidx.compose.material3.H_2.a
                    val color = AppColors.contentColor()
                    androidx.compose.runtime.b_2.a(
                        contentColorLocal.a(androidx.compose.ui.graphics.t(color)),
                        androidx.compose.runtime.internal.k_2.d(226939071, ContentSlot(scrollContent, 1), composer),
                        composer, 56
                    )
                    // p(true) closes the box node opened above. The p(false) that follows closes
                    // the group around the optional body.
                    impl.p(true)
                    androidx.compose.foundation.layout.c_2.g(composer, H0_2.c(modifier, bottom))
                }
                impl.p(false)

                // Row with the optional leading buttons and the trailing content
                val fill: FillElement = H0_2.a
                // The row's arrangement depends on flag: true selects j_2.e and false selects
                // j_2.b. In both cases children are aligned by c_2.o.
                val rowPolicy: E0_2 = C0_2.a(
                    if (this.flag) androidx.compose.foundation.layout.j_2.e
                    else androidx.compose.foundation.layout.j_2.b,
                    androidx.compose.ui.c_2.o, composer, 48
                )
                val rowHash = impl.P
                val rowLocals: A0_2 = impl.m()
                val rowModifier = androidx.compose.ui.a_2.c(composer, fill)
                impl.Z()
                if (impl.O) {
                    impl.l(constructor)
                } else {
                    impl.j0()
                }
                androidx.compose.runtime.b_2.w(composer, setMeasurePolicy, rowPolicy)
                androidx.compose.runtime.b_2.w(composer, setLocals, rowLocals)
                if (impl.O || impl.L() != rowHash) {
                    B.c_2.u(rowHash, impl, rowHash, setHash)
                }
                androidx.compose.runtime.b_2.w(composer, setModifier, rowModifier)
                impl.W(1260836782)
                // The leading buttons are optional and composed before the trailing slot, so they
                // come first in the row. The trailing slot is always composed.
                if (leading != null) {
                    leading.f(composer, 0)
                }
                impl.p(false)
                trailing.f(composer, 0)
                // The two p(true) calls close the row node and then the column node, in reverse of
                // the order they were opened.
                impl.p(true)
                impl.p(true)
                return unit
            }
            // Dialog surface. The slot fields pass unchanged into a new variant-0 instance, which
            // becomes the surface's content, so the title, flag and slots reach the column layout
            // as given here.
            1 -> {
                val composer = o1 as androidx.compose.runtime.m_2
                if (((o2 as Number).toInt() and 3) == 2) {
                    val skipping = composer as androidx.compose.runtime.t
                    if (skipping.B()) {
                        skipping.R()
                        return unit
                    }
                }
                // The corner value 28, a border of width 0.8 in AppColors.borderColor(), and the
                // surface and content colors define the surface's look.
                val shape = p.e_2.b(28)
                val containerColor = AppColors.surfaceColor()
                val contentColor = AppColors.contentColor()
                val border: E_2 = androidx.compose.foundation.s.a(0.8f, AppColors.borderColor())
                // The surface's size modifier is built from H0_2.a with the values 280 and 560.
                val size = H0_2.n(H0_2.a, 280f, 560f)
                val scrollContent = primary as c3.e_2?
                val leading = secondary as c3.e_2?
                val trailing = content as androidx.compose.runtime.internal.e_2
                M2_2.a(
                    size, shape, containerColor, contentColor, 0.0f, 0.0f, border,
                    androidx.compose.runtime.internal.k_2.d(
                        53862193,
                        HomeScreenContent(this.text, scrollContent, this.flag, leading, trailing, 0),
                        composer
                    ), composer, 12582918, 48
                )
                return unit
            }
            else -> {
                // Home screen. The casts assume the activity constructor was used; this branch
                // never reads the slot fields as composables.
                val composer = o1 as androidx.compose.runtime.m_2
                val changed = (o2 as Number).toInt()
                val state = primary as HomeState2
                val activity = secondary as MainActivity
                if ((changed and 3) == 2) {
                    val skipping = composer as androidx.compose.runtime.t
                    if (skipping.B()) {
                        skipping.R()
                        return unit
                    }
                }
                // Connection state, config and locale are read on every run of this branch rather
                // than cached, so each recomposition sees the activity's current values.
                val connection: ConnectionState = activity.connectionState()
                val config: Q0.c_2 = activity.homeConfig
                val texts = content as HomeTexts
                // Only the first locale in the configuration is used, so a device with several
                // preferred languages formats by its top one.
                val locale: Locale = activity.resources.configuration.locales.get(0)
                val impl = composer as androidx.compose.runtime.t
                impl.W(1280200084)
                // Every callback below follows a cache-or-create pattern. The stored slot value is
                // read with L(). A new activity reference is built and stored with g0 only when
                // the activity instance reported a change or the slot still holds the empty
                // sentinel. Reusing the same objects means HomeCards.content receives identical
                // callbacks across recompositions.
                val changedConnect = impl.i(activity)
                var connectToggle = impl.L()
                val empty: f0_2 = androidx.compose.runtime.l_2.a
                if (changedConnect || connectToggle === empty) {
                    connectToggle = NoArgActivityRef(
                        0, activity, MainActivity::class.java, "onConnectToggle",
                        "onConnectToggle()V", 0, 3
                    )
                    impl.g0(connectToggle)
                }
                impl.p(false)
                val onConnectToggle = connectToggle as c3.a_2
                impl.W(1280202135)
                val changedSelect = impl.i(activity)
                var selectServer = impl.L()
                if (changedSelect || selectServer === empty) {
                    // Each reference is built from the activity, its class, the method name and
                    // the method's JVM signature. Here the signature shows userSelectedServer
                    // takes a SubscriptionItem and a ServerItem, matching the two-argument type it
                    // is cast to.
                    val ref = ActionAdapter(
                        2, activity, MainActivity::class.java, "userSelectedServer",
                        "userSelectedServer(Lapp/dodo/dalnetro/home/SubscriptionItem;Lapp/dodo/dalnetro/home/ServerItem;)V",
                        0, 13
                    )
                    impl.g0(ref)
                    selectServer = ref
                }
                impl.p(false)
                val onServerSelected = selectServer as c3.e_2
                impl.W(1280204372)
                val changedCollapse = impl.i(activity)
                var collapse = impl.L()
                if (changedCollapse || collapse === empty) {
                    val ref = SingleArgActivityRef(
                        1, activity, MainActivity::class.java,
                        "toggleCollapsed", "toggleCollapsed(Lapp/dodo/dalnetro/home/SubscriptionItem;)V", 0, 6
                    )
                    impl.g0(ref)
                    collapse = ref
                }
                impl.p(false)
                val onToggleCollapsed = collapse as c3.c_2
                impl.W(1280206288)
                val changedFirstHandler = impl.i(activity)
                var firstHandler = impl.L()
                if (changedFirstHandler || firstHandler === empty) {
                    // MainActionHandler and MainActivityDarkThemeRef take an int selector along
                    // with the activity, and each cached instance here gets its own selector
                    // value.
                    firstHandler = MainActionHandler(0, activity)
                    impl.g0(firstHandler)
                }
                val onFirstAction = firstHandler as c3.c_2
                // From here on, the change check comes from u.m, which receives the composer,
                // false, a group key and the activity. The cache-or-create logic that follows is
                // unchanged.
                val changedFirstRef = androidx.compose.runtime.u.m(impl, false, 1280208922, activity)
                var firstRef = impl.L()
                if (changedFirstRef || firstRef === empty) {
                    firstRef = MainActivityDarkThemeRef(20, activity)
                    impl.g0(firstRef)
                }
                val onFirstClick = firstRef as c3.a_2
                val changedSecondRef = androidx.compose.runtime.u.m(impl, false, 1280211167, activity)
                var secondRef = impl.L()
                if (changedSecondRef || secondRef === empty) {
                    secondRef = MainActivityDarkThemeRef(21, activity)
                    impl.g0(secondRef)
                }
                val onSecondClick = secondRef as c3.a_2
                val changedCallback = androidx.compose.runtime.u.m(impl, false, 1280213441, activity)
                var callback = impl.L()
                if (changedCallback || callback === empty) {
                    callback = ActivityBiCallback(4, activity)
                    impl.g0(callback)
                }
                val onPairAction = callback as c3.e_2
                impl.p(false)
                // Plain values are read directly on each run and passed through without caching.
                // These are the refresh lock, current index, flags, check progress and list state.
                val refreshLock: PingRefreshLock = activity.pingRefreshLock()
                impl.W(1280217941)
                val changedPingSubscription = impl.i(activity)
                var pingSubscription = impl.L()
                if (changedPingSubscription || pingSubscription === empty) {
                    // The pingSubscription signature takes a SubscriptionItem, a Boolean and a
                    // Function0. It is still cast to the single-argument type used for the other
                    // one-argument references.
                    val ref = androidx.compose.ui.scrollcapture.k_2(
                        1,
                        activity, MainActivity::class.java, "pingSubscription",
                        "pingSubscription(Lapp/dodo/dalnetro/home/SubscriptionItem;ZLkotlin/jvm/functions/Function0;)V",
                        0, 2
                    )
                    impl.g0(ref)
                    pingSubscription = ref
                }
                val onPingSubscription = pingSubscription as c3.c_2
                val changedSecondHandler = androidx.compose.runtime.u.m(impl, false, 1280219764, activity)
                var secondHandler = impl.L()
                if (changedSecondHandler || secondHandler === empty) {
                    secondHandler = MainActionHandler(1, activity)
                    impl.g0(secondHandler)
                }
                val onSecondAction = secondHandler as c3.c_2
                impl.p(false)
                val index = activity.currentIndex()
                impl.W(1280223996)
                val changedThirdRef = impl.i(activity)
                var thirdRef = impl.L()
                if (changedThirdRef || thirdRef === empty) {
                    thirdRef = MainActivityDarkThemeRef(22, activity)
                    impl.g0(thirdRef)
                }
                val onThirdClick = thirdRef as c3.a_2
                val changedFourthRef = androidx.compose.runtime.u.m(impl, false, 1280226109, activity)
                var fourthRef = impl.L()
                if (changedFourthRef || fourthRef === empty) {
                    fourthRef = MainActivityDarkThemeRef(23, activity)
                    impl.g0(fourthRef)
                }
                val onFourthClick = fourthRef as c3.a_2
                impl.p(false)
                // The add-menu and busy flags are read from their holders' value and cast to
                // Boolean, so a non-Boolean value would throw here.
                val addMenuShown = activity.showAddMenu.value as Boolean
                impl.W(1280229968)
                val changedAdd = impl.i(activity)
                var addAction = impl.L()
                if (changedAdd || addAction === empty) {
                    val ref = SingleArgActivityRef(
                        1, activity, MainActivity::class.java, "onAddAction",
                        "onAddAction(Lapp/dodo/dalnetro/home/AddKeyAction;)V", 0, 4
                    )
                    impl.g0(ref)
                    addAction = ref
                }
                impl.p(false)
                val onAddAction = addAction as c3.c_2
                val busy = activity.busyState.value as Boolean
                val serviceRunning = activity.isServiceRunning()
                impl.W(1280235507)
                val changedOrdered = impl.i(activity)
                var ordered = impl.L()
                if (changedOrdered || ordered === empty) {
                    val ref = SingleArgActivityRef(
                        1, activity, MainActivity::class.java,
                        "orderedServers",
                        "orderedServers(Lapp/dodo/dalnetro/home/SubscriptionItem;)Ljava/util/List;", 0, 5
                    )
                    impl.g0(ref)
                    ordered = ref
                }
                impl.p(false)
                val orderedServers = ordered as c3.c_2
                impl.W(1280237455)
                val changedPingServer = impl.i(activity)
                var pingServer = impl.L()
                if (changedPingServer || pingServer === empty) {
                    val ref = ActionAdapter(
                        2, activity, MainActivity::class.java, "pingServer",
                        "pingServer(Lapp/dodo/dalnetro/home/SubscriptionItem;Lapp/dodo/dalnetro/home/ServerItem;)V",
                        0, 11
                    )
                    impl.g0(ref)
                    pingServer = ref
                }
                impl.p(false)
                val onPingServer = pingServer as c3.e_2
                val checkInProgress = activity.currentCheck().inProgress
                impl.W(1280242134)
                val changedCheck = impl.i(activity)
                var startCheck = impl.L()
                if (changedCheck || startCheck === empty) {
                    val ref = NoArgActivityRef(
                        0, activity, MainActivity::class.java,
                        "startCurrentCheck", "startCurrentCheck()V", 0, 4
                    )
                    impl.g0(ref)
                    startCheck = ref
                }
                impl.p(false)
                val onStartCheck = startCheck as c3.a_2
                val listState: P0.r = activity.listState()
                impl.W(1280246218)
                // The version observed from activity.updates() is the second input that decides
                // whether the derived state is rebuilt.
                val version = HomeComponents.observeVersion(activity.updates(), impl, 0)
                impl.W(499042645)
                // deriveState runs again when state reports a change or version differs from the
                // compared value. A new update therefore rebuilds the derived state even when the
                // same HomeState2 object is passed. If neither changed, the cached
                // HomeDerivedState is reused and deriveState is not called.
                val changedState = impl.g(state)
                val changedVersion = impl.e(version) or changedState
                var derived = impl.L()
                if (changedVersion || derived === empty) {
                    derived = activity.deriveState(state)
                    impl.g0(derived)
                }
                val derivedState = derived as HomeDerivedState
                impl.p(false)
                // These two p(false) calls close the derived-state group and then the group opened
                // before observeVersion.
                impl.p(false)
                impl.W(1280254953)
                // AllowedKinds captures both state and activity, so a change in either one
                // rebuilds it.
                val changedKinds = impl.i(state) or impl.i(activity)
                var kinds = impl.L()
                if (changedKinds || kinds === empty) {
                    kinds = AllowedKinds(state, activity, 1)
                    impl.g0(kinds)
                }
                val allowedKinds = kinds as c3.a_2
                val changedServiceServer = androidx.compose.runtime.u.m(impl, false, 1280259670, activity)
                var serviceServer = impl.L()
                if (changedServiceServer || serviceServer === empty) {
                    val ref = ActionAdapter(
                        2, activity, MainActivity::class.java, "openServiceServer",
                        "openServiceServer(Lapp/dodo/dalnetro/home/SubscriptionItem;Lapp/dodo/dalnetro/provider/ServiceServerPlan\$Card;)V",
                        0, 12
                    )
                    impl.g0(ref)
                    serviceServer = ref
                }
                impl.p(false)
                val onOpenServiceServer = serviceServer as c3.e_2
                // The extra content slot wraps ActivityComposableContent for the activity and is
                // created on every run of this branch.
                val extraContent = androidx.compose.runtime.internal.k_2.d(
                    -668093038,
                    ActivityComposableContent(1, activity), impl
                )
                val flag = this.flag
                // All gathered values go to HomeCards.content in a single call, with flag
                // forwarded unchanged. Many arguments share the same function types, so reordering
                // them would still compile but wire the callbacks to the wrong actions.
                HomeCards.content(
                    state, connection, config, this.text, texts, locale, onConnectToggle, onServerSelected,
                    onToggleCollapsed, onFirstAction, onFirstClick, onSecondClick, onPairAction, refreshLock,
                    onPingSubscription, onSecondAction, index, onThirdClick, onFourthClick, addMenuShown, onAddAction,
                    busy, serviceRunning, orderedServers, onPingServer, checkInProgress, onStartCheck, listState,
                    derivedState, allowedKinds, onOpenServiceServer, extraContent, flag, impl, 0
                )
                return unit
            }
        }
    }
}
