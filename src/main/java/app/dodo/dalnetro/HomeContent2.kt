/*
 * Builds the app's whole home UI as one composable object whose `kind` picks one of four rendering
 * layers, and each layer hands the next one a new HomeContent2 that shares the same activity,
 * serverTag and callbacks. The default kind builds a Material color scheme from AppColors and
 * wraps kind 2. Kind 2 provides the indication and TV locals around kind 1. Kind 1 runs the focus
 * and startup effects, installs the back handlers and the screen container around kind 0, and then
 * draws every dialog whose activity state is set. Kind 0 draws the screen chosen by the activity's
 * current screen ordinal. All state is read from MainActivity on each call, and callbacks are
 * small action objects with numeric codes that are rebuilt only when the inputs they capture
 * change.
 */
package app.dodo.dalnetro

import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import app.dodo.dalnetro.geo.translateText
import app.dodo.dalnetro.ui.AppColors
import app.dodo.dalnetro.ui.LocalDarkTheme
import app.dodo.dalnetro.settings.ConnectionCheckScreens
import app.dodo.dalnetro.settings.LanguagePicker
import app.dodo.dalnetro.settings.LanguageSettings
import app.dodo.dalnetro.settings.pingSettingsScreen
import app.dodo.dalnetro.ui.Fonts
import app.dodo.dalnetro.ui.HomeHeaderCard
import app.dodo.dalnetro.ui.Indications
import app.dodo.dalnetro.ui.TvLocals
import app.dodo.dalnetro.home.HomeDialogs
import app.dodo.dalnetro.home.showLanguageDialog
import app.dodo.dalnetro.home.SubscriptionSheet
import app.dodo.dalnetro.home.PhotoEditDialog
import app.dodo.dalnetro.home.showAddDialog
import app.dodo.dalnetro.home.AvatarResources
import app.layout.AppLayoutResponse
import palette.DarkTokens

/**
 * Holds the four inputs every layer needs, so a layer can pass itself on as a new instance that
 * differs only in kind. Kind 0 draws screen content, 1 delegates to renderMainScreen, 2 delegates
 * to renderThemedContent, and every other value builds the color scheme. A kind outside 0..2, such
 * as 3, therefore yields the full chain 3 → 2 → 1 → 0, while starting at 1 leaves out the theme
 * and the locals; serverTag and callbacks are only read at kind 0.
 */
// callbacks: the home callbacks (home.layout.HomeCallbacks) once the home models are in the build
internal class HomeContent2(val activity: MainActivity, val serverTag: String, val callbacks: Any?, val kind: Int) {

    // Provides the indication and TV locals, then renders the main screen
    @Composable
    private fun renderThemedContent() {
        val activity = this.activity
        // The indication depends only on isTv(): TV builds get Indications.tv and every other
        // device gets Indications.standard, with no user setting involved.
        val indication = LocalIndication provides (if (activity.isTv()) Indications.tv else Indications.standard)
        val tvLocal = TvLocals.isTv provides activity.isTv()
        val touchLocal = TvLocals.touchEnabled
        val isTv = activity.isTv()
        // On a phone the && short-circuits, so tvTouchInput is read only when isTv() is true
        // and its Boolean cast happens only on TV.
        val touchInput = activity.isTv() && activity.tvTouchInput.value as Boolean
        // The touch local is set to !isTv || touchInput: a phone gets true, a TV with
        // tvTouchInput on gets true, and a TV with it off gets false. The content passed in is
        // a kind 1 HomeContent2, so renderMainScreen and everything under it sees these three
        // values.
        CompositionLocalProvider(indication, tvLocal, touchLocal provides (!isTv || touchInput)) {
            HomeContent2(activity, serverTag, callbacks, 1).invoke()
        }
    }

    /**
     * Draws the screen container first and then each dialog whose activity state is set.
     * All callbacks follow one pattern: a change check over what they capture, then a new action
     * object only when that check is true or the value read back is `empty`. Otherwise the value
     * read back is reused, so the same instance is kept while activity and the captured values
     * stay equal.
     */
    @Composable
    private fun renderMainScreen() {
        // The focus manager read here is captured together with activity by FocusEffect, and the
        // change check covers both, so a different manager yields a new effect object.
        val focusManager = LocalFocusManager.current
        val activity = this.activity
        val screen = activity.currentScreen()
        // FocusEffect (FocusRequestCoroutine, left out: TV focus for the current tab) and
        // StartupEffect (in no file):
        /*
        t1.W(141972284)
        val focusChanged = t1.i(activity) or t1.i(focusManager)
        var focusEffect = t1.L()
        val empty: f0_2 = androidx.compose.runtime.l_2.a
        if (focusChanged || focusEffect === empty) {
            focusEffect = FocusEffect(activity, focusManager, null)
            t1.g0(focusEffect)
        }
        t1.p(false)
        androidx.compose.runtime.b_2.e(t1, focusEffect as Function2<Any?, Any?, Any?>, screen)
        t1.W(142010429)
        val startupChanged = t1.i(activity)
        var startupEffect = t1.L()
        if (startupChanged || startupEffect === empty) {
            // StartupEffect captures activity alone, so its object is replaced only when a
            // different activity instance is passed in.
            startupEffect = StartupEffect(activity, null)
            t1.g0(startupEffect)
        }
        t1.p(false)
        androidx.compose.runtime.b_2.e(t1, startupEffect as Function2<Any?, Any?, Any?>, Unit)
        */
        val current = activity.currentScreen()
        val home = HomeRoute.HOME
        // The panel-closing handler is enabled only on HOME while serversPanelOpen is true, and
        // the generic back handler below is enabled only off HOME. Because one requires HOME and
        // the other excludes it, the two are never enabled at the same time.
        val closePanelEnabled = current == home && activity.layoutState.expanded.value as Boolean
        // MainAction 7 closes the servers panel.
        BackHandler(closePanelEnabled) { activity.layoutState.setExpanded(false) }
        // Off HOME every back press goes to MainAction 9; on HOME with the panel closed, neither
        // handler here is enabled.
        val backEnabled = activity.currentScreen() != home
        BackHandler(backEnabled) { MainActivity.navigateBack(activity) }
        // Three modifier cases follow. A non-TV device keeps the bare starting modifier. A TV on
        // any screen other than HOME or SETTINGS gets key handler 21 plus the background and
        // insets. A TV on HOME or SETTINGS gets key handler 20 only.
        val fillModifier: Modifier = Modifier.fillMaxSize()
        val isTv = activity.isTv()
        var modifier: Modifier = Modifier
        // The TV key handlers (MainValueAction 20 and 21, in no file) with the TV background and
        // insets:
        /*
        if (!isTv) {
            t1.W(142055952)
            t1.p(false)
        } else if (activity.currentScreen() != home && activity.currentScreen() != Screen.SETTINGS) {
            t1.W(142069075)
            t1.W(142065668)
            val keyChanged = t1.i(activity)
            var keyHandler = t1.L()
            if (keyChanged || keyHandler === empty) {
                keyHandler = MainValueAction(21, activity)
                t1.g0(keyHandler)
            }
            t1.p(false)
            // TV sub-screens get a solid background and TV padding
            modifier = androidx.compose.foundation.layout.c_2.y(androidx.compose.foundation.s.g(androidx.compose.ui.focus.c_2.v(modifier,
                keyHandler as (Any?) -> Unit), AppColors.background(), androidx.compose.ui.graphics.A_2.a), TvInsets.horizontal,
                TvInsets.vertical)
            t1.p(false)
        } else {
            t1.W(142062579)
            t1.W(142063044)
            val keyChanged = t1.i(activity)
            var keyHandler = t1.L()
            if (keyChanged || keyHandler === empty) {
                keyHandler = MainValueAction(20, activity)
                t1.g0(keyHandler)
            }
            t1.p(false)
            // HOME and SETTINGS on TV keep the default background and padding and only gain key
            // handler 20, which captures activity like the handler for the other screens.
            modifier = androidx.compose.ui.focus.c_2.v(modifier, keyHandler as (Any?) -> Unit)
            t1.p(false)
        }
        */
        // fillModifier is combined with the modifier chosen above, and the container body is a
        // kind 0 HomeContent2, which draws the current screen. The dialogs below are issued after
        // the container.
        activity.screenContainer(fillModifier.then(modifier)) {
            HomeContent2(activity, serverTag, callbacks, 0).invoke()
        }
        // The home dialogs: the add-key menu (its dismissal is MainAction 19) and the enter-key
        // field (dismissal MainAction 21, submission MainValueAction 23: the import)
        if (activity.addKeyDialogVisible.value) {
            HomeDialogs.addKey(activity.addKeyPending.value, activity::onAddAction) { activity.addKeyDialogVisible.value = false }
        }
        if (activity.keyInputDialogVisible.value) {
            // The enter-code sheet (HomeComponents.showAddDialog, LambdaDispatch kind 7)
            showAddDialog({ activity.keyInputDialogVisible.value = false }, activity::importKey)
        }
        // The avatar sheet of the header's avatar (ComposeLambda variant 1)
        if (activity.avatarPicker.value) {
            PhotoEditDialog(activity.currentProfile().avatarId, AvatarResources.loadCustomAvatar(activity) != null, activity::selectAvatar,
                { activity.avatarPhotoLauncher.launch("image/*") }, { activity.avatarPicker.value = false })
        }
        // The key settings sheet of a subscription card's more button (MainActivityCallback 14)
        activity.selectedSubscription.value?.let { item ->
            SubscriptionSheet(item, activity.subscriptionSheetAction.value, activity.isConnectedOrBusy(),
                { action -> activity.onSubscriptionAction(item, action) }, activity::closeSubscriptionSheet,
                { name, order -> activity.saveSubscriptionSettings(item, name, order) }, { activity.deleteSubscription(item) })
        }
        // The reset confirmation of the settings list's reset row: the texts come from Texts under
        // fixed keys; confirming runs the reset (MainAction 14), dismissing closes it (MainAction 16)
        if (activity.resetDialogVisible.value) {
            val languageCode = LanguageSettings.getCurrentOption(activity).languageCode
            HomeDialogs.confirm(app.dodo.dalnetro.ui.Texts.get(languageCode, "resetApplicationTitle"), app.dodo.dalnetro.ui.Texts.get(languageCode, "resetApplicationMessage"),
                app.dodo.dalnetro.ui.Texts.get(languageCode, "resetApplicationConfirm"), app.dodo.dalnetro.ui.Texts.get(languageCode, "cancel"), true,
                activity::confirmReset, activity::dismissReset)
        }
        // The provider stories viewer of a subscription (the header's story ring)
        activity.storiesSubscriptionId.value?.let { id ->
            showLanguageDialog(id, LanguageSettings.getCurrentOption(activity).languageCode, activity::closeStories)
        }
        // The push opt-in prompt: enable is activity::acceptPushPrompt, not now is MainAction 17
        // (declinePushPrompt); the texts are the notification screen's (actions2.LocaleStrings)
        if (activity.shouldShowPushPrompt()) {
            val languageCode = LanguageSettings.getCurrentOption(activity).languageCode
            HomeDialogs.confirm(actions2.LocaleStrings.localize("notification_permission_title", languageCode),
                actions2.LocaleStrings.localize("notification_permission_message", languageCode),
                actions2.LocaleStrings.localize("notification_enable", languageCode),
                actions2.LocaleStrings.localize("notification_not_now", languageCode), false,
                activity::acceptPushPrompt, activity::declinePushPrompt)
        }
        // A provider's import offer (ProviderPushHandler's offer): the provider, or the host, and the link
        activity.providerOffer.value?.let { offer ->
            val languageCode = LanguageSettings.getCurrentOption(activity).languageCode
            HomeDialogs.confirm(actions2.LocalizedStrings.localize(languageCode, "providerOfferTitle"),
                actions2.LocalizedStrings.localize(languageCode, "providerOfferMessage").replace("@provider", offer.providerName ?: offer.importHost())
                    .replace("@address", offer.importUrl),
                actions2.LocalizedStrings.localize(languageCode, "add"), actions2.LocalizedStrings.localize(languageCode, "cancel"), false,
                activity::acceptProviderOffer, activity::dismissProviderOffer)
        }
        // The first commit's dialogs (the built ones are drawn above); they call HomeDialogs members
        // it has not and MainAction, MainValueAction, Panels, SupportScreens, OfferDialogs, in no file:
        /*
        t1.W(142459755)
        // Each dialog block below is entered only when its activity state is set, either a true
        // Boolean flag or a non-null value. The checks are independent, so several dialogs can be
        // issued in one pass when several states are set at once.
        if (activity.addKeyDialogVisible.value as Boolean) {
            val pending = activity.addKeyPending.value as Boolean
            t1.W(142462933)
            val addChanged = t1.i(activity)
            var onAddAction = t1.L()
            if (addChanged || onAddAction === empty) {
                // The bound reference activity::onAddAction is held in the same way as the action
                // objects and rebuilt only when activity changes, while `pending` is read fresh on
                // every pass.
                onAddAction = activity::onAddAction
                t1.g0(onAddAction)
            }
            t1.p(false)
            t1.W(142464448)
            val dismissChanged = t1.i(activity)
            var onDismiss = t1.L()
            if (dismissChanged || onDismiss === empty) {
                onDismiss = MainAction(19, activity)
                t1.g0(onDismiss)
            }
            t1.p(false)
            HomeDialogs.addKey(pending, onAddAction as (Any?) -> Unit, onDismiss as () -> Unit, t1, 0)
        }
        t1.p(false)
        t1.W(142466545)
        if (activity.languageDialogVisible.value as Boolean) {
            // The dialog receives the whole AppLanguage value rather than only its code, and
            // onSelect (MainValueAction 22) receives the chosen value.
            val language = AppLanguage.current(activity)
            t1.W(142469849)
            val selectChanged = t1.i(activity)
            var onSelect = t1.L()
            if (selectChanged || onSelect === empty) {
                onSelect = MainValueAction(22, activity)
                t1.g0(onSelect)
            }
            val dismissChanged = androidx.compose.runtime.u.m(t1, false, 142471845, activity)
            var onDismiss = t1.L()
            if (dismissChanged || onDismiss === empty) {
                onDismiss = MainAction(20, activity)
                t1.g0(onDismiss)
            }
            t1.p(false)
            LanguageDialog.show(language, onSelect as (Any?) -> Unit, onDismiss as () -> Unit, t1, 0)
        }
        t1.p(false)
        t1.W(142473455)
        // The key input dialog needs no state beyond its flag; dismissal runs MainAction 21 and
        // submission passes its value to MainValueAction 23.
        if (activity.keyInputDialogVisible.value as Boolean) {
            t1.W(142474750)
            val dismissChanged = t1.i(activity)
            var onDismiss = t1.L()
            if (dismissChanged || onDismiss === empty) {
                onDismiss = MainAction(21, activity)
                t1.g0(onDismiss)
            }
            val submitChanged = androidx.compose.runtime.u.m(t1, false, 142475563, activity)
            var onSubmit = t1.L()
            if (submitChanged || onSubmit === empty) {
                onSubmit = MainValueAction(23, activity)
                t1.g0(onSubmit)
            }
            t1.p(false)
            HomeDialogs.keyInput(onDismiss as () -> Unit, onSubmit as (Any?) -> Unit, t1, 0)
        }
        t1.p(false)
        // serverMenuTarget is both the visibility flag and the payload: a non-null Server opens
        // the menu and is captured by ServerAction with code 3. That action is rebuilt when either
        // activity or the target server changes, so the menu never acts on a server that was
        // targeted earlier.
        val menuServer = activity.serverMenuTarget.value as Server?
        t1.W(142479060)
        if (menuServer != null) {
            t1.W(1400401084)
            val actionChanged = t1.i(activity) or t1.i(menuServer)
            var onAction = t1.L()
            if (actionChanged || onAction === empty) {
                onAction = ServerAction(activity, menuServer, 3)
                t1.g0(onAction)
            }
            val dismissChanged = androidx.compose.runtime.u.m(t1, false, 1400415098, activity)
            var onDismiss = t1.L()
            if (dismissChanged || onDismiss === empty) {
                onDismiss = MainAction(15, activity)
                t1.g0(onDismiss)
            }
            t1.p(false)
            HomeDialogs.serverMenu(menuServer, onAction as (Any?) -> Unit, onDismiss as () -> Unit, t1, 0)
        }
        t1.p(false)
        // The same target-as-flag rule applies to the details dialog, which also needs the
        // language code, the server's countries, id and directives, its position and two
        // asynchronously produced states.
        val detailsServer = activity.serverDetailsTarget.value as Server?
        t1.W(142499142)
        if (detailsServer != null) {
            val countries = detailsServer.countries
            val serverId = detailsServer.id
            val languageCode = AppLanguage.current(activity).code
            val directives = detailsServer.directives
            t1.W(1400428076)
            // languageCode is part of the check, so switching the app language rebuilds
            // ServerInfoProducer with the new code, just as a new server or activity would.
            val infoChanged = t1.i(activity) or t1.i(detailsServer) or t1.g(languageCode)
            var infoProducer = t1.L()
            if (infoChanged || infoProducer === empty) {
                infoProducer = ServerInfoProducer(activity, detailsServer, languageCode, null)
                t1.g0(infoProducer)
            }
            t1.p(false)
            // infoState is built from serverId, directives, countries and the producer, and its
            // value is later cast to ServerInfo?, so null is a value the details dialog must
            // accept.
            val infoState: v1_2 = androidx.compose.runtime.b_2.s(serverId, directives, countries, infoProducer as Function2<Any?, Any?, Any?>, t1)
            // Collect the geo update ticks so the geo state is produced again on each tick
            val ticks: Z_2 = GeoState.instance.ticks
            // initialTick is the flow's value at this pass and seeds tickHolder only on the pass
            // where nothing was stored yet; later passes keep the existing holder.
            val initialTick = ticks.value
            val context = EmptyCoroutineContext
            val collectChanged = t1.i(context) or t1.i(ticks)
            var collector = t1.L()
            if (collectChanged || collector === empty) {
                collector = q1_2(context, ticks, null)
                t1.g0(collector)
            }
            var tickHolder = t1.L()
            if (tickHolder === empty) {
                tickHolder = androidx.compose.runtime.b_2.q(initialTick)
                t1.g0(tickHolder)
            }
            val tickState = tickHolder as n0_2
            // The launcher captures the collector and tickState and is rebuilt only when the
            // collector object changes, which in turn depends only on the context and the ticks
            // flow.
            val collectorChanged = t1.i(collector)
            var launcher = t1.L()
            if (collectorChanged || launcher === empty) {
                launcher = m1_2(collector as Function2<Any?, Any?, Any?>, tickState, null)
                t1.g0(launcher)
            }
            androidx.compose.runtime.b_2.f(ticks, context, launcher as Function2<Any?, Any?, Any?>, t1)
            // The tick arrives as a Number and is converted to Long before it joins serverId and
            // countries as inputs to the geo call below.
            val tick: Long = (tickState.value as Number).toLong()
            t1.W(1400458209)
            // ServerGeoProducer captures activity and the server but not the language code, unlike
            // the info producer, so switching the language does not rebuild it.
            val geoChanged = t1.i(activity) or t1.i(detailsServer)
            var geoProducer = t1.L()
            if (geoChanged || geoProducer === empty) {
                geoProducer = ServerGeoProducer(activity, detailsServer, null)
                t1.g0(geoProducer)
            }
            t1.p(false)
            val geoState: v1_2 = androidx.compose.runtime.b_2.s(serverId, countries, tick, geoProducer as Function2<Any?, Any?, Any?>, t1)
            val profile = activity.currentProfile()
            // position is the server's index within the current profile, with 0 as the fallback
            // for both a missing profile and a missing id. With servers [a, b, c] and serverId b,
            // indexOfFirst gives 1. With id z it gives -1, which is mapped to 0, the same as the
            // first server.
            val position: Int
            if (profile != null) {
                val index = profile.servers.indexOfFirst { (it as Server).id == serverId }
                position = if (index < 0) 0 else index
            } else {
                position = 0
            }
            t1.W(1400471260)
            val closeChanged = t1.i(activity)
            var onClose = t1.L()
            if (closeChanged || onClose === empty) {
                onClose = MainAction(22, activity)
                t1.g0(onClose)
            }
            // ServerAction code 4 captures detailsServer, so its check covers that server as well
            // as activity; the close action MainAction 22 depends on activity alone.
            val actionChanged = androidx.compose.runtime.u.m(t1, false, 1400473294, activity) or t1.i(detailsServer)
            var onAction = t1.L()
            if (actionChanged || onAction === empty) {
                onAction = ServerAction(activity, detailsServer, 4)
                t1.g0(onAction)
            }
            t1.p(false)
            HomeDialogs.serverDetails(detailsServer, position, onClose as () -> Unit, onAction as (Any?) -> Unit,
                infoState.value as ServerInfo?, geoState.value as GeoInfo?, t1, 0)
        }
        t1.p(false)
        val message = activity.messageText.value as String?
        t1.W(142560092)
        // messageText is shown through Panels.alert, with the message captured in DialogText code
        // 1, activity captured in DialogSlot code 1, and dismissal wired to MainAction 23.
        if (message != null) {
            t1.W(1400483132)
            val dismissChanged = t1.i(activity)
            var onDismiss = t1.L()
            if (dismissChanged || onDismiss === empty) {
                onDismiss = MainAction(23, activity)
                t1.g0(onDismiss)
            }
            t1.p(false)
            Panels.alert(onDismiss as () -> Unit, null,
                androidx.compose.runtime.internal.k_2.d(-1711279227, DialogSlot(1, activity), t1), null,
                androidx.compose.runtime.internal.k_2.d(-1022152509, DialogText(message, 1), t1), null, false, t1,
                25008, 104)
        }
        t1.p(false)
        // A confirm request is compared with g rather than i, and it is captured by ConfirmAction
        // code 0 for dismissal and by ConfirmButtons codes 0 and 1, each built with the current
        // language code.
        val request = activity.confirmRequest.value as ConfirmRequest?
        t1.W(142579647)
        if (request != null) {
            val languageCode = AppLanguage.current(activity).code
            t1.W(1400505077)
            // A new request object rebuilds the dismiss action even when activity is unchanged, so
            // dismissing always refers to the request currently shown.
            val dismissChanged = t1.i(activity) or t1.g(request)
            var onDismiss = t1.L()
            if (dismissChanged || onDismiss === empty) {
                onDismiss = ConfirmAction(activity, request, 0)
                t1.g0(onDismiss)
            }
            t1.p(false)
            Panels.alert(onDismiss as () -> Unit, null,
                androidx.compose.runtime.internal.k_2.d(-266670187, ConfirmButtons(languageCode, activity, request, 0), t1),
                androidx.compose.runtime.internal.k_2.d(-215985194, ConfirmButtons(languageCode, activity, request, 1), t1),
                androidx.compose.runtime.internal.k_2.d(-165300201, DialogSlot(2, request), t1), null, false, t1,
                28080, 96)
        }
        t1.p(false)
        // The offer prompt gets the language code for its texts; accepting goes to MainValueAction
        // 24 and dismissing goes to MainAction 24.
        val offer = activity.offerPrompt.value as Prompt?
        t1.W(142611454)
        if (offer != null) {
            val languageCode = AppLanguage.current(activity).code
            t1.W(1400536828)
            val acceptChanged = t1.i(activity)
            var onAccept = t1.L()
            if (acceptChanged || onAccept === empty) {
                onAccept = MainValueAction(24, activity)
                t1.g0(onAccept)
            }
            val dismissChanged = androidx.compose.runtime.u.m(t1, false, 1400539711, activity)
            var onDismiss = t1.L()
            if (dismissChanged || onDismiss === empty) {
                onDismiss = MainAction(24, activity)
                t1.g0(onDismiss)
            }
            t1.p(false)
            OfferDialogs.offer(offer, languageCode, onAccept as (Any?) -> Unit, onDismiss as () -> Unit, t1, 0)
        }
        t1.p(false)
        // infoMessage and errorMessage are separate states, so an info and an error dialog can
        // both be issued in one pass.
        val info = activity.infoMessage.value as String?
        t1.W(142622162)
        if (info != null) {
            val languageCode = AppLanguage.current(activity).code
            t1.W(1400546204)
            val dismissChanged = t1.i(activity)
            var onDismiss = t1.L()
            if (dismissChanged || onDismiss === empty) {
                onDismiss = MainAction(25, activity)
                t1.g0(onDismiss)
            }
            t1.p(false)
            HomeDialogs.info(info, languageCode, onDismiss as () -> Unit, t1, 0)
        }
        t1.p(false)
        val error = activity.errorMessage.value as String?
        t1.W(142628387)
        if (error != null) {
            t1.W(1400552553)
            // The first error callback is EmptyAction(17). Its check looks only for `empty`, so it
            // is created once and captures nothing, while the dismiss action MainAction 8 is
            // rebuilt when activity changes.
            var noAction = t1.L()
            if (noAction === empty) {
                noAction = EmptyAction(17)
                t1.g0(noAction)
            }
            val dismissChanged = androidx.compose.runtime.u.m(t1, false, 1400553079, activity)
            var onDismiss = t1.L()
            if (dismissChanged || onDismiss === empty) {
                onDismiss = MainAction(8, activity)
                t1.g0(onDismiss)
            }
            t1.p(false)
            HomeDialogs.error(error, noAction as () -> Unit, onDismiss as () -> Unit, t1, 48)
        }
        t1.p(false)
        // switchTarget works as both flag and payload, and ServerConfirm code 11 captures the
        // target, so a new target rebuilds the confirm action.
        val switchServer = activity.switchTarget.value as Server?
        t1.W(142635312)
        if (switchServer != null) {
            // connected is true for every ConnectionState other than DISCONNECTED, and it only
            // selects how HomeDialogs.switchServer presents the switch.
            val connected = activity.connectionState() != ConnectionState.DISCONNECTED
            t1.W(1400559412)
            val confirmChanged = t1.i(activity) or t1.i(switchServer)
            var onConfirm = t1.L()
            if (confirmChanged || onConfirm === empty) {
                onConfirm = ServerConfirm(11, activity, switchServer)
                t1.g0(onConfirm)
            }
            val dismissChanged = androidx.compose.runtime.u.m(t1, false, 1400561275, activity)
            var onDismiss = t1.L()
            if (dismissChanged || onDismiss === empty) {
                onDismiss = MainAction(10, activity)
                t1.g0(onDismiss)
            }
            t1.p(false)
            HomeDialogs.switchServer(connected, onConfirm as () -> Unit, onDismiss as () -> Unit, t1, 0)
        }
        t1.p(false)
        t1.W(142644085)
        if (activity.killSwitchDialogVisible.value as Boolean) {
            val languageCode = AppLanguage.current(activity).code
            // The title is looked up by the fixed key "killSwitchTitle" in KillSwitchTexts, while
            // the buttons and body come from KillSwitchButtons codes 0 and 1 and DialogText code
            // 2, all capturing the language code.
            val title = KillSwitchTexts.get(languageCode, "killSwitchTitle")
            t1.W(142649702)
            val dismissChanged = t1.i(activity)
            var onDismiss = t1.L()
            if (dismissChanged || onDismiss === empty) {
                onDismiss = MainAction(11, activity)
                t1.g0(onDismiss)
            }
            t1.p(false)
            Panels.alert(onDismiss as () -> Unit, title, androidx.compose.runtime.internal.k_2.d(-1412573879, KillSwitchButtons(languageCode, activity, 0), t1),
                androidx.compose.runtime.internal.k_2.d(-1923586038, KillSwitchButtons(languageCode, activity, 1), t1),
                androidx.compose.runtime.internal.k_2.d(1860369099, DialogText(languageCode, 2), t1), null, false, t1, 28032,
                96)
        }
        t1.p(false)
        val report = activity.errorReport.value as String?
        t1.W(142678338)
        // An error report opens a dialog that passes its own window properties (window.A_2 with 4)
        // to Panels.alert, unlike the other alerts here, which pass null.
        if (report != null) {
            val languageCode = AppLanguage.current(activity).code
            val properties = androidx.compose.ui.window.A_2(4)
            // Localized.pick chooses by languageCode between the escaped localized title and the
            // English "Help us fix the error?".
            val title = Localized.pick(languageCode,
                "\u041f\u043e\u043c\u043e\u0447\u044c \u0438\u0441\u043f\u0440\u0430\u0432\u0438\u0442\u044c \u043e\u0448\u0438\u0431\u043a\u0443?",
                "Help us fix the error?")
            t1.W(1400603433)
            var noAction = t1.L()
            if (noAction === empty) {
                noAction = EmptyAction(17)
                t1.g0(noAction)
            }
            t1.p(false)
            // The alert's dismiss callback is the capture-free EmptyAction(17), so the only
            // activity-bound actions are the two ReportButtons, and both carry the report text and
            // the language code.
            Panels.alert(noAction as () -> Unit, title,
                androidx.compose.runtime.internal.k_2.d(-295255489, ReportButtons(0, activity, languageCode, report), t1),
                androidx.compose.runtime.internal.k_2.d(49307870, ReportButtons(1, activity, languageCode, report), t1),
                androidx.compose.runtime.internal.k_2.d(393871229, DialogText(languageCode, 3), t1), properties, false, t1, 224646,
                64)
        }
        t1.p(false)
        t1.W(142713022)
        // The support dialog has a single result callback, MainValueAction 19, and no separate
        // dismiss action.
        if (activity.supportDialogVisible.value as Boolean) {
            val languageCode = AppLanguage.current(activity).code
            t1.W(142717840)
            val resultChanged = t1.i(activity)
            var onResult = t1.L()
            if (resultChanged || onResult === empty) {
                onResult = MainValueAction(19, activity)
                t1.g0(onResult)
            }
            t1.p(false)
            SupportScreens.dialog(languageCode, onResult as (Any?) -> Unit, t1, 0)
        }
        t1.p(false)
        t1.W(142732764)
        // If profileDialogVisible is true but currentProfile() is null, nothing is drawn; the W
        // and p calls around the block still run, so the calls stay matched.
        if (activity.profileDialogVisible.value as Boolean) {
            val profile = activity.currentProfile()
            if (profile != null) {
                val name = profile.name
                val hasLink: Boolean
                // hasLink only records whether ProfileLinks.current returns non-null; the link
                // itself is not passed to the dialog.
                if (ProfileLinks.current(activity) != null) {
                    hasLink = true
                } else {
                    hasLink = false
                }
                t1.W(1400658246)
                val saveChanged = t1.i(activity) or t1.i(profile)
                var onSave = t1.L()
                if (saveChanged || onSave === empty) {
                    // ProfileAction code 15 captures the profile, so switching profiles rebuilds
                    // the save action, while MainAction 12 and 13 depend on activity alone.
                    onSave = ProfileAction(15, activity, profile)
                    t1.g0(onSave)
                }
                val firstChanged = androidx.compose.runtime.u.m(t1, false, 1400667528, activity)
                var firstAction = t1.L()
                if (firstChanged || firstAction === empty) {
                    firstAction = MainAction(12, activity)
                    t1.g0(firstAction)
                }
                val secondChanged = androidx.compose.runtime.u.m(t1, false, 1400671778, activity)
                var secondAction = t1.L()
                if (secondChanged || secondAction === empty) {
                    secondAction = MainAction(13, activity)
                    t1.g0(secondAction)
                }
                t1.p(false)
                HomeDialogs.profile(name, hasLink, onSave as (Any?) -> Unit, firstAction as () -> Unit, secondAction as () -> Unit, t1, 0)
            }
        }
        t1.p(false)
        t1.W(142754344)
        if (activity.resetDialogVisible.value as Boolean) {
            val languageCode = AppLanguage.current(activity).code
            // All four reset texts come from Texts under fixed keys, so a missing key affects only
            // this dialog's wording.
            val title = Texts.get(languageCode, "resetApplicationTitle")
            val text = Texts.get(languageCode, "resetApplicationMessage")
            val confirm = Texts.get(languageCode, "resetApplicationConfirm")
            val cancel = Texts.get(languageCode, "cancel")
            t1.W(142769512)
            val confirmChanged = t1.i(activity)
            var onConfirm = t1.L()
            if (confirmChanged || onConfirm === empty) {
                onConfirm = MainAction(14, activity)
                t1.g0(onConfirm)
            }
            val dismissChanged = androidx.compose.runtime.u.m(t1, false, 142770972, activity)
            var onDismiss = t1.L()
            if (dismissChanged || onDismiss === empty) {
                onDismiss = MainAction(16, activity)
                t1.g0(onDismiss)
            }
            t1.p(false)
            // The literal true passed here differs from the protected-key dialog at the end, which
            // passes false to the same HomeDialogs.confirm.
            HomeDialogs.confirm(title, text, confirm, cancel, true, onConfirm as () -> Unit, onDismiss as () -> Unit, t1, 24576)
        }
        t1.p(false)
        t1.W(142773320)
        // shouldShowPushPrompt() is a method call rather than a state read, so the condition is
        // evaluated again on every pass through this block.
        if (activity.shouldShowPushPrompt()) {
            val languageCode = AppLanguage.current(activity).code
            val title = PromptStrings.get("notification_permission_title", languageCode)
            val text = PromptStrings.get("notification_permission_message", languageCode)
            val notNow = PromptStrings.get("notification_not_now", languageCode)
            val enable = PromptStrings.get("notification_enable", languageCode)
            t1.W(142784634)
            val acceptChanged = t1.i(activity)
            var onAccept = t1.L()
            if (acceptChanged || onAccept === empty) {
                // Acceptance uses the bound reference activity::acceptPushPrompt, while declining
                // uses MainAction 17; both depend on activity alone.
                onAccept = activity::acceptPushPrompt
                t1.g0(onAccept)
            }
            t1.p(false)
            t1.W(142786507)
            val dismissChanged = t1.i(activity)
            var onDismiss = t1.L()
            if (dismissChanged || onDismiss === empty) {
                onDismiss = MainAction(17, activity)
                t1.g0(onDismiss)
            }
            t1.p(false)
            Panels.permission(title, text, notNow, enable, onAccept as () -> Unit, onDismiss as () -> Unit, t1, 0)
        }
        t1.p(false)
        // This block must stay last because a null protectedKeyOffer returns from the whole
        // method. Any dialog block placed after it would be skipped whenever no offer is pending.
        val keyOffer = activity.protectedKeyOffer.value as Pair<*, *>? ?: return Unit
        // The pair carries the link first and the sender's name second, and both are cast to
        // nullable String.
        val (first, second) = keyOffer
        val link = first as String?
        val senderName = second as String?
        val russian = activity.isRussian()
        // The title, body and button labels choose the escaped strings when isRussian() is true
        // and the English text otherwise; this dialog does not read AppLanguage.
        val title = if (russian)
            "\u0414\u043e\u0431\u0430\u0432\u0438\u0442\u044c \u0437\u0430\u0449\u0438\u0449\u0451\u043d\u043d\u044b\u0439 \u043a\u043b\u044e\u0447?"
        else "Add protected key?"
        // The sender's name is shown only when it is non-null and non-empty, followed by the fixed
        // notice and separated from it by a blank line. For the sender name "Team" the English
        // body is "Team\n\nThe sender supplied this name…"; for null or "" it is the notice alone,
        // since listOfNotNull drops the null.
        val text = listOfNotNull(if (senderName == null || senderName.length <= 0) null else senderName,
            if (russian)
                "\u041d\u0430\u0437\u0432\u0430\u043d\u0438\u0435 \u0443\u043a\u0430\u0437\u0430\u043d\u043e \u043e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u0435\u043b\u0435\u043c \u0438 \u043d\u0435 \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0430\u0435\u0442, \u0447\u0435\u0439 \u044d\u0442\u043e \u0441\u0435\u0440\u0432\u0438\u0441. \u041f\u043e\u0441\u043b\u0435 \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0435\u043d\u0438\u044f DoDo \u0437\u0430\u043f\u0440\u043e\u0441\u0438\u0442 \u043a\u043b\u044e\u0447 \u0443 \u0441\u0435\u0440\u0432\u0438\u0441\u0430. \u0421\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u0435 \u043d\u0435 \u0431\u0443\u0434\u0435\u0442 \u0432\u043a\u043b\u044e\u0447\u0435\u043d\u043e."
            else "The sender supplied this name; it does not prove whose service it is. After confirmation DoDo will request the key from the service. The connection will not be started.")
            .joinToString("\n\n")
        val add = if (russian) "\u0414\u043e\u0431\u0430\u0432\u0438\u0442\u044c" else "Add"
        val cancel = if (russian) "\u041e\u0442\u043c\u0435\u043d\u0430" else "Cancel"
        t1.W(1400724363)
        // The link is compared with g and captured by KeyAction code 3, so a new offer with a
        // different link rebuilds the confirm action even when activity is unchanged.
        val confirmChanged = t1.i(activity) or t1.g(link)
        var onConfirm = t1.L()
        if (confirmChanged || onConfirm === empty) {
            onConfirm = KeyAction(activity, link, 3)
            t1.g0(onConfirm)
        }
        val dismissChanged = androidx.compose.runtime.u.m(t1, false, 1400726942, activity)
        var onDismiss = t1.L()
        if (dismissChanged || onDismiss === empty) {
            onDismiss = MainAction(18, activity)
            t1.g0(onDismiss)
        }
        t1.p(false)
        HomeDialogs.confirm(title, text, add, cancel, false, onConfirm as () -> Unit, onDismiss as () -> Unit, t1, 24576)
        return Unit
        */
    }

    /**
     * kind selects the layer: 0 draws the current screen, 1 and 2 delegate to the private methods,
     * and every other value builds the theme that starts the chain.
     */
    @Composable
    operator fun invoke() {
        when (kind) {
            0 -> renderScreen()
            // Kinds 1 and 2 hold no drawing code of their own and delegate to the private methods
            // above.
            1 -> renderMainScreen()
            2 -> renderThemedContent()
            else -> renderTheme()
        }
    }

    // Kind 0: the screen chosen by the activity's current screen ordinal
    @Composable
    private fun renderScreen() {
        val activity = this.activity
        // With no current profile the whole screen selection is skipped, and only the
        // overlay and the optional banner after it are drawn.
        val s1 = activity.currentProfile()
        if (s1 != null) {
            val serverTag = this.serverTag
            val callbacks = this.callbacks
            // The server cards (components.ServerCard) and CardsSync are in no file:
            /*
            t2.W(219713358)
            // The card list is rebuilt only when the check on s1 is true or the read
            // value is `empty`. Changes to storedConfigs alone do not rebuild the
            // cards; the cards from an earlier pass are reused until the profile check
            // changes.
            val profileChanged = t2.g(s1)
            var cards = t2.L()
            if (profileChanged || cards === empty) {
                // Stored configs keyed by their "id"
                val configsById = LinkedHashMap<String?, JSONObject>()
                // Assigning to an existing key replaces the entry, so with two configs
                // sharing the id "a" the later one wins. A config without "id" is
                // stored under the null key, because org.json's opt returns null for a
                // missing name.
                for (element in activity.storedConfigs) {
                    val config = element as JSONObject
                    val id = config.opt("id")
                    configsById[id?.toString()] = config
                }
                val o6 = ArrayList<ServerCard>()
                for (element in s1.servers) {
                    val item = element as Server
                    val serverId = item.id
                    val sessionMetadata = item.session
                    // config is null when no stored config carries this server's id.
                    // The ?: on the next line turns a null subscriptionUrl into the
                    // empty string, so serverTruthLink is never null.
                    val config = configsById[serverId]
                    val serverTruthLink = JsonFields.optText(config, "subscriptionUrl") ?: ""
                    val protectedLink = JsonFields.optText(config, "protectedSubscriptionLinkV1")
                    val regionFields = item.directives
                    // A blank assistant-text counts as absent. The button link is
                    // looked up only when the text remains, and the button text only
                    // when the link is non-null, so each value is null whenever the
                    // one before it is null.
                    val assistantTextRaw = regionFields["assistant-text"] as String?
                    val assistantText = if (assistantTextRaw != null && !Directives.isBlankText(assistantTextRaw)) assistantTextRaw else null

                    val assistantButtonLink = if (assistantText != null) {
                        Directives.safeLink(regionFields["assistant-button-link"] as String?)
                    } else { null }

                    val assistantButtonText = if (assistantButtonLink != null) regionFields["assistant-button-text"] as String? else null

                    val id = item.id
                    val region = item.name
                    val regionEn = item.countries

                    // The protected link takes precedence: when
                    // protectedSubscriptionLinkV1 is set, both connectionLink and
                    // accessLink are that link; otherwise both are the subscription
                    // URL or the empty string.
                    val connectionLink = protectedLink ?: serverTruthLink
                    val accessLink = if (protectedLink != null) protectedLink else serverTruthLink

                    // linkForQuality is null when the hide-url directive is enabled or
                    // Links.isDisplayable rejects the link, so an empty
                    // serverTruthLink gives a non-null value only if isDisplayable
                    // accepts "".
                    val linkForQuality = if (!Directives.isEnabled(regionFields["hide-url"] as String?) && Links.isDisplayable(accessLink)) accessLink else null

                    val homePage = JsonFields.optText(config, "supportUrl")
                    val infoPage = JsonFields.optText(config, "profileWebPageUrl")
                    val paidUntilRaw = item.paidUntil
                    // A paidUntil that is not strictly after ServerCard.minPaidUntil
                    // counts as no date, so a value equal to that minimum also becomes
                    // null.
                    val paidUntil = if (paidUntilRaw != null && paidUntilRaw.isAfter(ServerCard.minPaidUntil)) paidUntilRaw else null

                    val details = item.details

                    val status = item.status

                    val updatedAt = item.updatedAt

                    // A missing session and an empty user name both give a null user,
                    // and issued and expires are null whenever there is no session.
                    val userForToken = sessionMetadata?.user?.takeIf { it.isNotEmpty() }
                    val tokenIssued = sessionMetadata?.issued
                    val tokenExpires = sessionMetadata?.expires
                    val assistantBtnText = if (assistantButtonText != null) assistantButtonLink else null
                    // stickyMessage only records whether a notice exists; the notice
                    // text itself is not put on the card.
                    val stickyMessage = item.notice != null
                    // ServerCard takes its eighteen values by position, so reordering
                    // the constructor parameters means reordering this list as well.
                    val r3 = ServerCard(id, region, regionEn, connectionLink, linkForQuality, homePage, infoPage, paidUntil, details, status, updatedAt, userForToken, tokenIssued, tokenExpires, assistantText, assistantButtonText, assistantBtnText, stickyMessage)
                    o6.add(r3)
                }
                cards = o6
                t2.g0(cards)
            }
            val list = cards as List<*>
            t2.p(false)
            val dialogVisible: Boolean
            // dialogVisible is true as soon as any one of the listed dialog states is
            // set, and false only when all of them are clear. A new dialog flag has to
            // be added to this condition as well as to renderMainScreen to count here.
            if (!(activity.addKeyDialogVisible.value as Boolean) && !(activity.languageDialogVisible.value as Boolean) && !(activity.keyInputDialogVisible.value as Boolean)
                && activity.serverMenuTarget.value == null && activity.serverDetailsTarget.value == null
                && activity.errorMessage.value == null && activity.infoMessage.value == null
                && activity.offerPrompt.value == null && activity.switchTarget.value == null
                && !(activity.resetDialogVisible.value as Boolean) && activity.protectedKeyOffer.value == null
                && activity.errorReport.value == null && !(activity.profileDialogVisible.value as Boolean)
                && !(activity.killSwitchDialogVisible.value as Boolean) && !activity.shouldShowPushPrompt() && !(activity.supportDialogVisible.value as Boolean)) {
                dialogVisible = false
            } else {
                dialogVisible = true
            }
            t2.W(219732624)
            // CardsSync captures activity, the card list, the profile and
            // dialogVisible, so opening or closing any listed dialog changes the flag
            // and yields a new CardsSync object.
            val syncChanged = t2.i(activity) or t2.i(list) or t2.i(s1) or t2.h(dialogVisible)
            var sync = t2.L()
            if (syncChanged || sync === empty) {
                sync = CardsSync(activity, list, s1, dialogVisible)
                t2.g0(sync)
            }
            t2.p(false)
            androidx.compose.runtime.b_2.h(sync as () -> Unit, t2)
            */
            // The ordinal picks what to draw. Ordinals 0 and 1 share the home body, 2
            // through 18 each map to one settings, info, support or log screen, and
            // any other ordinal draws nothing.
            when (activity.currentScreen().ordinal) {
                0, 1 -> {
                    // The home body is a HomeBody with code 1 that captures the
                    // profile, activity and serverTag, and it is handed to both the TV
                    // and the phone layouts.
                    val body: @Composable () -> Unit = {
                        // HomeBody code 1: the profile's home screen, drawn by HomeScreenContent with the
                        // provider layout the activity holds. Without one the app's own layout
                        // (AppLayoutResponse.DEFAULT) stands in for the classic home (HomeCards).
                        // The layout comes in through its intro (ProviderLayoutIntro).
                        app.dodo.dalnetro.home.layout.ProviderLayoutIntro(activity) { response ->
                            HomeScreenContent(activity, 0, s1, null, null).invoke(response ?: AppLayoutResponse.DEFAULT, true)
                        }
                    }
                    // TV builds give the body to activity.tvHome and skip the top bar
                    // entirely; only phones compute TopBarState and PhoneHome.
                    // PhoneHome draws the body on the HOME tab under the floating Home/Settings tab bar
                    // (HomeHeaderCard); PhoneHome is in no file, so the Box below draws them and the
                    // settings tab.
                    if (activity.isTv()) activity.tvHome(s1, serverTag, body) else
                    Box(Modifier.fillMaxSize()) {
                        if (activity.currentScreen() == HomeRoute.HOME) body()
                        // The assistant floats over the home screen.
                        if (activity.currentScreen() == HomeRoute.HOME) actions.AssistantOverlay(activity)
                        if (activity.currentScreen() == HomeRoute.SETTINGS) app.dodo.dalnetro.settings.SettingsTab(activity)
                        HomeHeaderCard(translateText("home_tab"), translateText("settings_tab"),
                            activity.currentScreen() == HomeRoute.HOME, { activity.navigateTo(HomeRoute.HOME) },
                            { activity.navigateTo(HomeRoute.SETTINGS) }, Modifier.align(Alignment.BottomCenter))
                    }
                    /*
                    if (activity.isTv()) {
                        t2.W(219791913)
                        activity.tvHome(s1, serverTag, body, t2, 384)
                        t2.p(false)
                    } else {
                        t2.W(219796780)
                        val topBarLocal = TopBars.local
                        val layoutState = activity.layoutState
                        // When no layout theme is set, topBar stays null and the local
                        // is provided with null.
                        val layoutTheme = layoutState.theme.value as LayoutTheme?
                        val topBar: TopBarState?
                        if (layoutTheme == null) {
                            topBar = null
                        } else {
                            val colors = layoutTheme.colors
                            val palette = LayoutPalette(colors, AppColors.isDark(), null)
                            val languageCode = AppLanguage.current(activity).code
                            // The servers tab label is fetched only when the layout
                            // colors enable serversTab; otherwise it is null.
                            val serversTab = if (colors.serversTab) LayoutTexts.get(languageCode, "layoutServersTab") else null
                            // panelOpen also requires the HOME screen, so on the other
                            // ordinal that shares this branch it is false even while
                            // serversPanelOpen is true.
                            val panelOpen = layoutState.serversPanelOpen.value as Boolean && activity.currentScreen() == Screen.HOME
                            val onTab = LayoutAction(8, activity)
                            val onPanel = LayoutAction(9, activity)
                            val dark = AppColors.isDark()
                            // The dark variant of the layout color is offered to
                            // ColorMath.pick only in dark mode, and linearRgb may
                            // return null, which leaves the title untinted.
                            val rgb = ColorMath.linearRgb(ColorMath.pick(colors.color, if (dark) colors.darkColor else null, dark))
                            // Tint the title only when the layout color has enough contrast with the theme
                            val titleColor: androidx.compose.ui.graphics.t?
                            if (rgb != null) {
                                // This is relative luminance with the Rec. 709 weights
                                // 0.2126, 0.7152 and 0.0722 on linear RGB. Example:
                                // rgb (0.5, 0.5, 0.5) gives 0.5, which is neither
                                // below 0.22 in dark mode nor above 0.82 in light
                                // mode, so the title takes the accent in both. rgb
                                // (0.05, 0.05, 0.05) gives 0.05, which is tinted in
                                // light mode but null in dark mode.
                                val red = rgb[0] * 0.2126
                                val green = rgb[1] * 0.7152 + red
                                val luminance = rgb[2] * 0.0722 + green
                                // Dark themes reject colors with luminance below 0.22
                                // and light themes reject colors above 0.82. A value
                                // exactly at a threshold still tints, because the
                                // comparisons are strict.
                                if (if (dark) !(luminance < 0.22) else !(luminance > 0.82)) {
                                    titleColor = androidx.compose.ui.graphics.t(palette.accent)
                                } else {
                                    titleColor = null
                                }
                            } else {
                                titleColor = null
                            }
                            topBar = TopBarState(serversTab, panelOpen, onTab, onPanel, titleColor)
                        }
                        // PhoneHome receives the body, the profile, dialogVisible,
                        // serverTag and callbacks, and is drawn inside the top bar
                        // local computed above.
                        androidx.compose.runtime.b_2.a(topBarLocal.a(topBar),
                            androidx.compose.runtime.internal.k_2.d(-65495610,
                                PhoneHome(activity, body, s1, dialogVisible, serverTag, callbacks), t2), t2, 56)
                        t2.p(false)
                    }
                    t2.p(false)
                    */
                }
                // The notification inbox (SupportScreens.about is settings.notificationsScreen): its
                // parent on back is HOME.
                15 -> app.dodo.dalnetro.settings.notificationsScreen(LanguageSettings.getCurrentOption(activity).languageCode,
                    { MainActivity.navigateBack(activity) })
                // The language screen gets the stored option and reports the choice to
                // activity::changeLanguage (LanguageScreen.show is LanguagePicker.languageScreen).
                4 -> LanguagePicker.languageScreen(LanguageSettings.getCurrentOption(activity),
                    { activity.changeLanguage(it) }, { MainActivity.navigateBack(activity) })
                // The advanced page (SettingsScreens.settings is settings.AdvancedSettingsScreen): its
                // rows open sections through activity.onSettingsAction, its switches are stored by
                // the activity; flag is always true on phones.
                2 -> app.dodo.dalnetro.settings.AdvancedSettingsScreen({ if (it is app.dodo.dalnetro.settings.SettingsSection) MainActivity.onSettingsAction(activity, it) },
                    activity.isAutoConnectOnLaunch(), { activity.setAutoConnectOnLaunch(it) }, activity.autoConnectFastest(), { activity.setAutoConnectFastest(it) },
                    activity.failoverEnabled(), MainActivityFunctionAdapter(1, activity, MainActivity::class.java, "saveFailover", "saveFailover(Z)V", 0, 13) as (Boolean) -> Unit, !activity.isTv())
                // The privacy page (InfoScreens.info is settings.PrivacyPolicyScreen)
                5 -> app.dodo.dalnetro.settings.PrivacyPolicyScreen { MainActivity.navigateBack(activity) }
                // The kill switch page (SystemScreens.vpn is settings.KillSwitchScreen): its button
                // opens the system VPN settings.
                16 -> app.dodo.dalnetro.settings.KillSwitchScreen(LanguageSettings.getCurrentOption(activity).languageCode,
                    activity.isTv(), activity.connectionState() == app.dodo.dalnetro.home.ConnectionState.CONNECTED, { activity.openVpnSettings() }, { MainActivity.navigateBack(activity) })
                // The network page gets the stored settings and stores each change (Panels.network is
                // settings.NetworkSettingsScreen).
                3 -> app.dodo.dalnetro.settings.NetworkSettingsScreen(activity.tunnelSettings(),
                    MainActivityFunctionAdapter(1, activity, MainActivity::class.java, "saveNetwork", "saveNetwork(Lapp/network/TunnelSettings;)V", 0, 14) as (app.network.TunnelSettings) -> Unit, { MainActivity.navigateBack(activity) })
                // Geodata: the current generation's files, update and restore.
                8 -> ConnectionCheckScreens.GeoDataScreen(activity.isRussianText(), { activity.geoToast(it) }, { MainActivity.navigateBack(activity) }, emptyList())
                // The connection check: its probes and report.
                12 -> ConnectionCheckScreens.ConnectionCheckScreen(activity.isRussianText(), { MainActivity.navigateBack(activity) })
                // The ping settings: test URL and timeout, saved where the ping runs read them.
                // The page's language section stays off; languages have their own screen (4).
                10 -> pingSettingsScreen(activity.currentPingSettings(), MainActivityFunctionAdapter(1, activity, MainActivity::class.java, "savePingSettings", "savePingSettings(Lping2/PingSettings;)V", 0, 7) as (ping2.PingSettings) -> Unit,
                    { MainActivity.navigateBack(activity) }, false, null)
                // The diagnostic-logs page: the activity's logging switch, its toast and back.
                9 -> app.dodo.dalnetro.settings.SystemScreens.logs(activity.diagnosticsEnabled, { activity.showToast(it) }, { MainActivity.navigateBack(activity) })
                // LAN sharing (SettingsSection.LAN_SHARING): the stored settings, saved by the activity;
                // the addresses are polled while the page is shown.
                19 -> app.dodo.dalnetro.settings.LanSharingScreen(activity.lanSharing(), LanguageSettings.getCurrentOption(activity).languageCode, activity.isTv(),
                    { activity.saveLanSharing(activity.lanSharing().copy(enabled = it)) },
                    { activity.saveLanSharing(activity.lanSharing().copy(requiresPassword = it)) },
                    { activity.copySettingValue(it) }, { MainActivity.navigateBack(activity) })
                // The apps left out of the tunnel (SettingsSection.SPLIT_TUNNEL): stored for the next connection.
                20 -> app.dodo.dalnetro.settings.SplitTunnelScreen(activity.enabledApps(), activity.isTv(),
                    { activity.saveEnabledApps(it) }, { MainActivity.navigateBack(activity) })
                // Smart routing (SettingsSection.ROUTING): stored where the connect's SmartRouting reads it.
                21 -> app.dodo.dalnetro.settings.SmartRoutingScreen { MainActivity.navigateBack(activity) }
                // About (SettingsSection.ABOUT): the app's version and developer.
                22 -> app.dodo.dalnetro.settings.AboutScreen(activity.packageManager.getPackageInfo(activity.packageName, 0).versionName ?: "1.0",
                    LanguageSettings.getCurrentOption(activity).languageCode) { MainActivity.navigateBack(activity) }
                // Branding and stories (the settings list's privacy group): the keys' provider content settings.
                23 -> app.dodo.dalnetro.settings.ProviderContentScreen(activity) { MainActivity.navigateBack(activity) }
                // The first commit's screens (the built ones are drawn above); they call SettingsScreens,
                // SubscriptionScreens, SupportScreens, InfoScreens and Panels, in no file:
                /*
                2 -> {
                    t2.W(-1773509107)
                    t2.W(219885267)
                    val openChanged = t2.i(activity)
                    var openSetting = t2.L()
                    if (openChanged || openSetting === empty) {
                        openSetting = activity::openSetting
                        t2.g0(openSetting)
                    }
                    t2.p(false)
                    // autoConnect holds the user's choice, or null when none was
                    // stored.
                    val m = activity.autoConnect.value as Boolean?
                    val list3 = ArrayList<Map<*, *>>()
                    for (server in s1.servers) { list3.add((server as Server).directives) }
                    // With no stored choice, auto-connect starts enabled if any
                    // server's subscription-autoconnect directive is enabled. For
                    // example, a null setting and servers whose directives are [off,
                    // on] give true, while a stored false overrides those directives.
                    val initial = m ?: list3.any { Directives.isEnabled(it["subscription-autoconnect"] as String?) }
                    val selectionSetting = activity.lowDelaySetting.value as Boolean?
                    val regionServer = MainActivity.selectedServer(s1)
                    // The stored selection setting is resolved against the selected
                    // server's directives, or null directives when
                    // MainActivity.selectedServer returns null; only LOWEST_DELAY
                    // counts as preferring low delay.
                    val preferLowDelay = SelectionModes.resolve(selectionSetting, regionServer?.directives) == SelectionMode.LOWEST_DELAY
                    val failover = activity.failoverEnabled.value as Boolean
                    t2.W(219913204)
                    val failoverChanged = t2.i(activity)
                    var saveFailover = t2.L()
                    if (failoverChanged || saveFailover === empty) {
                        saveFailover = activity::saveFailover
                        t2.g0(saveFailover)
                    }
                    t2.p(false)
                    // flag is always true on phones, and on TV it follows
                    // tvSettingsEnabled.
                    val flag = !activity.isTv() || activity.tvSettingsEnabled.value as Boolean
                    t2.W(219886946)
                    val backChanged = t2.i(activity)
                    var onBack = t2.L()
                    if (backChanged || onBack === empty) {
                        onBack = ScreenAction(0, activity)
                        t2.g0(onBack)
                    }
                    val autoChanged = androidx.compose.runtime.u.m(t2, false, 219894277, activity)
                    var onAutoConnect = t2.L()
                    if (autoChanged || onAutoConnect === empty) {
                        onAutoConnect = MainValueAction(25, activity)
                        t2.g0(onAutoConnect)
                    }
                    val lowDelayChanged = androidx.compose.runtime.u.m(t2, false, 219918115, activity)
                    var onLowDelay = t2.L()
                    if (lowDelayChanged || onLowDelay === empty) {
                        onLowDelay = MainValueAction(26, activity)
                        t2.g0(onLowDelay)
                    }
                    t2.p(false)
                    SettingsScreens.settings(openSetting as (Any?) -> Unit, onBack as () -> Unit, initial, onAutoConnect as (Any?) -> Unit,
                        preferLowDelay, onLowDelay as (Any?) -> Unit, failover, saveFailover as (Any?) -> Unit, flag, t2, 0)
                    t2.p(false)
                }
                3 -> {
                    t2.W(219929285)
                    // The network settings value may be null, and Panels.network
                    // receives it unchanged along with activity::saveNetwork.
                    val v3 = activity.networkSettings.value as NetworkSettings?
                    t2.W(219930547)
                    val saveChanged = t2.i(activity)
                    var saveNetwork = t2.L()
                    if (saveChanged || saveNetwork === empty) {
                        saveNetwork = activity::saveNetwork
                        t2.g0(saveNetwork)
                    }
                    t2.p(false)
                    t2.W(219931330)
                    val backChanged = t2.i(activity)
                    var onBack = t2.L()
                    if (backChanged || onBack === empty) {
                        onBack = ScreenAction(9, activity)
                        t2.g0(onBack)
                    }
                    t2.p(false)
                    Panels.network(v3, saveNetwork as (Any?) -> Unit, onBack as () -> Unit, t2, 0)
                    t2.p(false)
                }
                4 -> {
                    t2.W(220072147)
                    // The language screen receives the current AppLanguage value and
                    // reports the choice to activity::changeLanguage.
                    val option = AppLanguage.current(activity)
                    t2.W(220073750)
                    val changeChanged = t2.i(activity)
                    var changeLanguage = t2.L()
                    if (changeChanged || changeLanguage === empty) {
                        changeLanguage = activity::changeLanguage
                        t2.g0(changeLanguage)
                    }
                    t2.p(false)
                    t2.W(220074626)
                    val backChanged = t2.i(activity)
                    var onBack = t2.L()
                    if (backChanged || onBack === empty) {
                        onBack = ScreenAction(6, activity)
                        t2.g0(onBack)
                    }
                    t2.p(false)
                    LanguageScreen.show(option, changeLanguage as (Any?) -> Unit, onBack as () -> Unit, t2, 0)
                    t2.p(false)
                }
                5 -> {
                    t2.W(219958056)
                    t2.W(219959729)
                    val firstChanged = t2.i(activity)
                    var firstAction = t2.L()
                    if (firstChanged || firstAction === empty) {
                        firstAction = ScreenAction(12, activity)
                        t2.g0(firstAction)
                    }
                    val secondChanged = androidx.compose.runtime.u.m(t2, false, 219963330, activity)
                    var secondAction = t2.L()
                    if (secondChanged || secondAction === empty) {
                        secondAction = ScreenAction(8, activity)
                        t2.g0(secondAction)
                    }
                    t2.p(false)
                    InfoScreens.info(firstAction as () -> Unit, secondAction as () -> Unit, t2, 0)
                    t2.p(false)
                }
                6 -> {
                    t2.W(219966473)
                    val v9 = AppLanguage.current(activity).code
                    t2.W(219968642)
                    val backChanged = t2.i(activity)
                    var onBack = t2.L()
                    if (backChanged || onBack === empty) {
                        onBack = ScreenAction(13, activity)
                        t2.g0(onBack)
                    }
                    t2.p(false)
                    SettingsScreens.server(serverTag, v9, onBack as () -> Unit, t2, 0)
                    t2.p(false)
                }
                7 -> {
                    t2.W(219970878)
                    val v10 = AppLanguage.current(activity).code
                    t2.W(219972706)
                    val backChanged = t2.i(activity)
                    var onBack = t2.L()
                    if (backChanged || onBack === empty) {
                        onBack = ScreenAction(14, activity)
                        t2.g0(onBack)
                    }
                    t2.p(false)
                    SettingsScreens.history(v10, onBack as () -> Unit, t2, 0)
                    t2.p(false)
                }
                8 -> {
                    t2.W(219975164)
                    val next = AppLanguage.current(activity).code
                    t2.W(219977026)
                    val firstChanged = t2.i(activity)
                    var firstAction = t2.L()
                    if (firstChanged || firstAction === empty) {
                        firstAction = ScreenAction(15, activity)
                        t2.g0(firstAction)
                    }
                    val secondChanged = androidx.compose.runtime.u.m(t2, false, 219979658, activity)
                    var secondAction = t2.L()
                    if (secondChanged || secondAction === empty) {
                        secondAction = ScreenAction(16, activity)
                        t2.g0(secondAction)
                    }
                    t2.p(false)
                    SettingsScreens.geo(next, firstAction as () -> Unit, secondAction as () -> Unit, t2, 0)
                    t2.p(false)
                }
                9 -> {
                    t2.W(220068863)
                    t2.W(220069730)
                    val backChanged = t2.i(activity)
                    var onBack = t2.L()
                    if (backChanged || onBack === empty) {
                        onBack = ScreenAction(5, activity)
                        t2.g0(onBack)
                    }
                    t2.p(false)
                    SystemScreens.logs(onBack as () -> Unit, t2, 0)
                    t2.p(false)
                }
                10 -> {
                    t2.W(220017179)
                    val entry = activity.pingSettings.value as PingSettings?
                    t2.W(220018008)
                    val saveChanged = t2.i(activity)
                    var savePingSettings = t2.L()
                    if (saveChanged || savePingSettings === empty) {
                        savePingSettings = activity::savePingSettings
                        t2.g0(savePingSettings)
                    }
                    t2.p(false)
                    t2.W(220018946)
                    val backChanged = t2.i(activity)
                    var onBack = t2.L()
                    if (backChanged || onBack === empty) {
                        onBack = ScreenAction(18, activity)
                        t2.g0(onBack)
                    }
                    t2.p(false)
                    // pingOnStart holds the user's stored choice, or null when none
                    // was stored.
                    val lf = activity.pingOnStart.value as Boolean?
                    val fieldsMaps = ArrayList<Map<*, *>>()
                    for (server in s1.servers) { fieldsMaps.add((server as Server).directives) }
                    // Without a stored choice, the toggle starts on only if some
                    // server's Directives.pingFlag is exactly true; a null flag counts
                    // the same as false. Servers flagged [null, false] give false, and
                    // [null, true] give true.
                    val value6 = lf ?: fieldsMaps.any { Directives.pingFlag(it) == true }
                    t2.W(220025362)
                    val toggleChanged = t2.i(activity)
                    var onToggle = t2.L()
                    if (toggleChanged || onToggle === empty) {
                        onToggle = MainValueAction(29, activity)
                        t2.g0(onToggle)
                    }
                    t2.p(false)
                    PingSettingsScreen.show(entry, savePingSettings as (Any?) -> Unit, onBack as () -> Unit, value6, onToggle as (Any?) -> Unit, t2, 0)
                    t2.p(false)
                }
                11 -> {
                    t2.W(-1768835795)
                    // The fallback title is read through Resources.text with the key
                    // "subscription" and is used only for untitled servers.
                    val v14 = Resources.text("subscription", t2)
                    val value7 = activity.isRussian()
                    t2.W(220039693)
                    val toastChanged = t2.i(activity)
                    var toast = t2.L()
                    if (toastChanged || toast === empty) {
                        toast = activity::toast
                        t2.g0(toast)
                    }
                    t2.p(false)
                    t2.W(220040290)
                    val backChanged = t2.i(activity)
                    var onBack = t2.L()
                    if (backChanged || onBack === empty) {
                        onBack = ScreenAction(19, activity)
                        t2.g0(onBack)
                    }
                    t2.p(false)
                    // currentProfile() is read again here, and a null result gives an
                    // empty list, so the loop produces no pairs.
                    val list2 = activity.currentProfile()?.servers ?: emptyList<Any?>()
                    val arrayList2 = ArrayList<Pair<String, String>>()
                    var index = 0
                    for (element in list2) {
                        val number = index + 1
                        val c1Var2 = element as Server
                        val itemId = c1Var2.id
                        val nameEn = c1Var2.title
                        // Untitled servers are numbered from one
                        val i4 = if (nameEn.length == 0) "$v14 $number" else nameEn
                        // number is the one-based position in the whole list, not a
                        // count of untitled servers. With titles ["Main", "",
                        // "Backup"], the pairs are (id, "Main"), (id, "<subscription
                        // text> 2") and (id, "Backup").
                        arrayList2.add(Pair(itemId, i4))
                        index = number
                    }
                    SubscriptionScreens.list(value7, toast as (Any?) -> Unit, onBack as () -> Unit, arrayList2, t2, 0)
                    t2.p(false)
                }
                12 -> {
                    t2.W(220048559)
                    val value8 = activity.isRussian()
                    t2.W(220049922)
                    val backChanged = t2.i(activity)
                    var onBack = t2.L()
                    if (backChanged || onBack === empty) {
                        onBack = MainAction(29, activity)
                        t2.g0(onBack)
                    }
                    t2.p(false)
                    SubscriptionScreens.info(value8, onBack as () -> Unit, t2, 0)
                    t2.p(false)
                }
                13 -> {
                    t2.W(220052285)
                    val a_14 = AppLanguage.current(activity).code
                    t2.W(220053997)
                    val toastChanged = t2.i(activity)
                    var toast = t2.L()
                    if (toastChanged || toast === empty) {
                        toast = activity::toast
                        t2.g0(toast)
                    }
                    t2.p(false)
                    t2.W(220055779)
                    val firstChanged = t2.i(activity)
                    var firstAction = t2.L()
                    if (firstChanged || firstAction === empty) {
                        firstAction = ScreenAction(1, activity)
                        t2.g0(firstAction)
                    }
                    val secondChanged = androidx.compose.runtime.u.m(t2, false, 220057058, activity)
                    var secondAction = t2.L()
                    if (secondChanged || secondAction === empty) {
                        secondAction = ScreenAction(2, activity)
                        t2.g0(secondAction)
                    }
                    t2.p(false)
                    SupportScreens.tools(a_14, toast as (Any?) -> Unit, firstAction as () -> Unit, secondAction as () -> Unit, t2, 0)
                    t2.p(false)
                }
                14 -> {
                    t2.W(220059505)
                    val a_19 = AppLanguage.current(activity).code
                    t2.W(220061453)
                    val toastChanged = t2.i(activity)
                    var toast = t2.L()
                    if (toastChanged || toast === empty) {
                        toast = activity::toast
                        t2.g0(toast)
                    }
                    t2.p(false)
                    t2.W(220062046)
                    val backChanged = t2.i(activity)
                    var onBack = t2.L()
                    if (backChanged || onBack === empty) {
                        onBack = ScreenAction(3, activity)
                        t2.g0(onBack)
                    }
                    t2.p(false)
                    SupportScreens.export(a_19, toast as (Any?) -> Unit, onBack as () -> Unit, t2, 0)
                    t2.p(false)
                }
                15 -> {
                    t2.W(220064237)
                    val a_20 = AppLanguage.current(activity).code
                    t2.W(220066127)
                    val backChanged = t2.i(activity)
                    var onBack = t2.L()
                    if (backChanged || onBack === empty) {
                        onBack = ScreenAction(4, activity)
                        t2.g0(onBack)
                    }
                    t2.p(false)
                    SupportScreens.about(a_20, onBack as () -> Unit, t2, 0)
                    t2.p(false)
                }
                16 -> {
                    t2.W(219933986)
                    // canSend is true only in the CONNECTED state; every other
                    // ConnectionState gives false.
                    val canSend = activity.connectionState() == ConnectionState.CONNECTED
                    t2.W(219938077)
                    val openChanged = t2.i(activity)
                    var openVpnSettings = t2.L()
                    if (openChanged || openVpnSettings === empty) {
                        openVpnSettings = activity::openSystemVpnSettings
                        t2.g0(openVpnSettings)
                    }
                    t2.p(false)
                    t2.W(219940066)
                    val backChanged = t2.i(activity)
                    var onBack = t2.L()
                    if (backChanged || onBack === empty) {
                        onBack = ScreenAction(10, activity)
                        t2.g0(onBack)
                    }
                    t2.p(false)
                    SystemScreens.vpn(canSend, openVpnSettings as () -> Unit, onBack as () -> Unit, t2, 0)
                    t2.p(false)
                }
                17 -> {
                    t2.W(219943708)
                    val value9 = activity.networkDetails.value as NetworkDetails?
                    t2.W(219946490)
                    val firstChanged = t2.i(activity)
                    var firstAction = t2.L()
                    if (firstChanged || firstAction === empty) {
                        // MainValueAction codes 27 and 28 are the two value callbacks
                        // of the details screen, with copying handled separately by
                        // activity::copyValue.
                        firstAction = MainValueAction(27, activity)
                        t2.g0(firstAction)
                    }
                    val secondChanged = androidx.compose.runtime.u.m(t2, false, 219949795, activity)
                    var secondAction = t2.L()
                    if (secondChanged || secondAction === empty) {
                        secondAction = MainValueAction(28, activity)
                        t2.g0(secondAction)
                    }
                    val copyChanged = androidx.compose.runtime.u.m(t2, false, 219952945, activity)
                    var copyValue = t2.L()
                    if (copyChanged || copyValue === empty) {
                        copyValue = activity::copyValue
                        t2.g0(copyValue)
                    }
                    t2.p(false)
                    t2.W(219954562)
                    val backChanged = t2.i(activity)
                    var onBack = t2.L()
                    if (backChanged || onBack === empty) {
                        onBack = ScreenAction(11, activity)
                        t2.g0(onBack)
                    }
                    t2.p(false)
                    InfoScreens.details(value9, firstAction as (Any?) -> Unit, secondAction as (Any?) -> Unit, copyValue as (Any?) -> Unit, onBack as () -> Unit, t2, 0)
                    t2.p(false)
                }
                18 -> {
                    t2.W(-1770446152)
                    // The recent events read here are passed with an empty list to the
                    // producer call, and EventsProducer is rebuilt when either the
                    // profile or activity changes.
                    val entries = MainActivity.recentEvents(activity)
                    t2.W(219988010)
                    val producerChanged = t2.i(s1) or t2.i(activity)
                    var producer = t2.L()
                    if (producerChanged || producer === empty) {
                        producer = EventsProducer(s1, activity, null)
                        t2.g0(producer)
                    }
                    t2.p(false)
                    val eventsState: v1_2 = androidx.compose.runtime.b_2.r(emptyList<Any?>(), entries, producer as Function2<Any?, Any?, Any?>, t2, 6)
                    val nv = AppLanguage.current(activity).code
                    // The produced value is cast to a nullable list, so
                    // Resources.events receives null as a legal input.
                    val events = eventsState.value as List<*>?
                    t2.W(220013665)
                    val backChanged = t2.i(activity)
                    var onBack = t2.L()
                    if (backChanged || onBack === empty) {
                        onBack = ScreenAction(17, activity)
                        t2.g0(onBack)
                    }
                    t2.p(false)
                    Resources.events(nv, events, onBack as () -> Unit, t2, 0)
                    t2.p(false)
                }
                else -> {
                    t2.W(219754884)
                    t2.p(false)
                    throw NoWhenBranchMatchedException()
                }
                */
                else -> {}
            }
        }
        // The overlay is drawn for every screen and also when no profile exists, after
        // whatever screen content was drawn above.
        // The overlay and its banner: HomeDialogs has no overlay, MainActivity no overlayState:
        /*
        HomeDialogs.overlay(activity.overlayState(), t2, 0)
        t2.W(1400367106)
        // overlayState() is called a second time for the banner check, so the banner
        // follows the state read at this point; closing it runs ScreenAction 7.
        if (activity.overlayState().banner != null) {
            val v21 = AppLanguage.current(activity).code
            t2.W(220089420)
            val closeChanged = t2.i(activity)
            var onClose = t2.L()
            if (closeChanged || onClose === empty) {
                onClose = ScreenAction(7, activity)
                t2.g0(onClose)
            }
            t2.p(false)
            LayoutBanners.banner(v21, onClose as () -> Unit, androidx.compose.foundation.layout.c_2.y(androidx.compose.foundation.layout.c_2.C(androidx.compose.ui.q.a), 12, 4), t2, 0)
        }
        t2.p(false)
        */
    }

    // Every kind outside 0..2: the theme that starts the chain
    @Composable
    private fun renderTheme() {
        val baseScheme: ColorScheme
        // Dark mode builds its base scheme entirely from DarkTokens, while light mode
        // takes lightColorScheme() as the base.
        if (AppColors.isDark()) {
            baseScheme = ColorScheme(DarkTokens.primary, DarkTokens.onPrimary, DarkTokens.primaryContainer,
                DarkTokens.onPrimaryContainer, DarkTokens.inversePrimary, DarkTokens.secondary, DarkTokens.onSecondary,
                DarkTokens.secondaryContainer, DarkTokens.onSecondaryContainer, DarkTokens.tertiary, DarkTokens.onTertiary,
                DarkTokens.tertiaryContainer, DarkTokens.onTertiaryContainer, DarkTokens.background, DarkTokens.onBackground,
                DarkTokens.surface, DarkTokens.onSurface, DarkTokens.surfaceVariant, DarkTokens.onSurfaceVariant,
                DarkTokens.primary, DarkTokens.inverseSurface, DarkTokens.inverseOnSurface, DarkTokens.error, DarkTokens.onError,
                DarkTokens.errorContainer, DarkTokens.onErrorContainer, DarkTokens.outline, DarkTokens.outlineVariant,
                DarkTokens.scrim, DarkTokens.surfaceBright, DarkTokens.surfaceContainer, DarkTokens.surfaceContainerHigh,
                DarkTokens.surfaceContainerHighest, DarkTokens.surfaceContainerLow, DarkTokens.surfaceContainerLowest,
                DarkTokens.surfaceDim)
        } else {
            baseScheme = lightColorScheme()
        }
        // App colors override the base scheme's main roles
        val primary = AppColors.foreground()
        // The background role and onPrimary share AppColors.background(), and primary,
        // secondary, onSurface, onBackground and outline share AppColors.foreground(),
        // so changing either AppColors value moves all the roles that use it together.
        val onPrimary = AppColors.background()
        val secondary = AppColors.foreground()
        val onSecondary = AppColors.background()
        val surface = AppColors.surface()
        val onSurface = AppColors.foreground()
        // Four surface container roles plus surface itself all take
        // AppColors.surface(), which leaves no difference between container levels.
        val surfaceContainerHigh = AppColors.surface()
        val surfaceContainer = AppColors.surface()
        val surfaceContainerHighest = AppColors.surface()
        val surfaceContainerLow = AppColors.surface()
        val background = AppColors.background()
        val onBackground = AppColors.foreground()
        val error = AppColors.error
        val onError = Color.White
        val outline = AppColors.foreground()
        val outlineVariant = AppColors.divider()
        val onSurfaceVariant = AppColors.mutedText()
        val surfaceTint = Color.Transparent
        // Every role not overridden above is copied from baseScheme in the same
        // argument position, so those roles still differ between dark and light mode
        // while the overridden ones follow AppColors.
        val afs = ColorScheme(primary, onPrimary, baseScheme.primaryContainer, baseScheme.onPrimaryContainer, baseScheme.inversePrimary, secondary,
            onSecondary, baseScheme.secondaryContainer, baseScheme.onSecondaryContainer, baseScheme.tertiary, baseScheme.onTertiary, baseScheme.tertiaryContainer, baseScheme.onTertiaryContainer, background,
            onBackground, surface, onSurface, baseScheme.surfaceVariant, onSurfaceVariant, surfaceTint, baseScheme.inverseSurface, baseScheme.inverseOnSurface, error,
            onError, baseScheme.errorContainer, baseScheme.onErrorContainer, outline, outlineVariant, baseScheme.scrim, baseScheme.surfaceBright, surfaceContainer,
            surfaceContainerHigh, surfaceContainerHighest, surfaceContainerLow, baseScheme.surfaceContainerLowest, baseScheme.surfaceDim)
        val typography: Typography = Fonts.typography
        // The finished scheme and Fonts.typography wrap a kind 2 HomeContent2, so the
        // locals, the main screen and all screen content are drawn inside this theme.
        MaterialTheme(colorScheme = afs, typography = typography) {
            HomeContent2(activity, serverTag, callbacks, 2).invoke()
        }
    }
}

/**
 * The screen container around the current screen: it takes the modifier the root chose and draws
 * the screen inside it, on the theme's background and in its text colour.
 */
@Composable
fun MainActivity.screenContainer(modifier: Modifier, content: @Composable () -> Unit) {
    Box(modifier.background(AppColors.background())) { app.dodo.dalnetro.geo.SettingsComposables.themedContent(content) }
}

/**
 * The activity's content: a kind 3 HomeContent2, which runs the whole chain 3 → 2 → 1 → 0. The
 * root has no server tag of its own, and HomeScreenContent builds the home callbacks on each
 * composition, so the root passes none. It provides the theme's dark flag, read again on each switch.
 */
fun setRootContent(activity: MainActivity) {
    activity.setContent {
        CompositionLocalProvider(LocalDarkTheme provides AppColors.isDark()) {
            HomeContent2(activity, "", null, 3).invoke()
        }
    }
}
