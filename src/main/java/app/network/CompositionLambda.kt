/*
 * Packs many two-argument callbacks into one Function2 class. index picks the behaviour, first,
 * second and third are values captured at construction, and p1 and p2 are the call arguments. Each
 * branch casts these to fixed types, so an index paired with the wrong captured values fails with
 * ClassCastException when invoked. Index 0 reports proxy latency, 1 and 2 build content URLs, and
 * the remaining indices call a composable with the Composer passed as p1.
 */
package app.network

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import app.dodo.dalnetro.MainActivity
import app.dodo.dalnetro.geo.AppUiHelpers
import app.dodo.dalnetro.geo.GeoUtils
import app.dodo.dalnetro.geo.KeyRoutingDetails
import app.dodo.dalnetro.geo.SettingsComposables
import app.dodo.dalnetro.home.HomeComponents
import app.dodo.dalnetro.home.SubscriptionItem
import app.dodo.dalnetro.home.layout.HomeCallbacks
import app.dodo.dalnetro.home.layout.HomeLayout
import app.dodo.dalnetro.home.layout.HomeScreenState
import app.dodo.dalnetro.home.layout.HomeThemeStyle
import app.dodo.dalnetro.settings.diagnosticReportingScreen
import app.layout.PatternState
import app.layout.PreviewItem
import app.layout.PublicContentClient
import app.subscription.JsonValue
import app.subscription.ParsedBundle
import app.subscription.SubscriptionProfiles
import e3.AppUtils
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import ping2.PingManager

class CompositionLambda(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val index: Int,
) : Function2<Any?, Any?, Any?> {

    /**
     * Returns a latency or null for index 0, a URL string for 1 and 2, and Unit for every
     * composable branch.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        when (index) {
            0 -> {
                // The captured map is mutated below, so reusing the same map instance across calls
                // makes it a per-subscription cache.
                val panelHealthIndex = first as HashMap<String, Pair<JSONObject?, ParsedBundle?>>
                val records = second as ArrayList<JSONObject>
                val proxyPinger = third as PingManager
                val subscriptionId = p1 as String
                val link = p2 as String
                // 每个订阅只查找、解析一次，结果缓存在 panelHealthIndex 中
                val pair = panelHealthIndex.getOrPut(subscriptionId) {
                    // The record is matched by comparing its id, converted to text, with
                    // subscriptionId; the first matching record wins.
                    val record = records.firstOrNull { it.opt("id")?.toString() == subscriptionId }
                    val bundle = record?.let {
                        // A parse failure becomes a null bundle instead of an exception escaping
                        // the callback.
                        runCatching { SubscriptionProfiles.parseRuntimeConfigBundle(it) }.getOrNull()
                    }
                    // A missing record or bundle is still cached, as nulls, so an unknown
                    // subscriptionId is not searched for again on later calls.
                    record to bundle
                }
                // Any exception while building the provider record or querying its status yields
                // null instead of a latency.
                return runCatching {
                    proxyPinger.statusFor(AppUtils.buildProviderRecord(pair.first, pair.second, link)).latencyMs
                }.getOrNull()
            }
            1 -> {
                val slug = first as String
                val lang = second as String
                val preview = third as PreviewItem
                val origin = p1 as String
                val allowed = p2 as List<String>
                // Builds the URL with grid and scale left null, passes it with "/feed" to
                // k3.n_2.r0, then appends "/layout-images/" and the preview id.
                return "${k3.n_2.r0(PublicContentClient.buildContentUrl(
                    rawUrl = slug,
                    keys = lang,
                    grid = null,
                    scale = null,
                    contentId = origin,
                    mappings = allowed
                ), "/feed")}/layout-images/${preview.id}"
            }
            2 -> {
                val slug = first as Ref.ObjectRef<String>
                val lang = second as Ref.ObjectRef<String>
                val pattern = third as PatternState
                val origin = p1 as String
                val allowed = p2 as List<String>
                // The refs are read when invoked, not when captured, so later assignments to slug
                // or lang show up in the URL; grid and scale come from the captured PatternState.
                return PublicContentClient.buildContentUrl(
                    rawUrl = slug.element,
                    keys = lang.element,
                    grid = pattern.grid,
                    scale = pattern.scale,
                    contentId = origin,
                    mappings = allowed
                )
            }
            3 -> {
                val mainActivity = first as MainActivity
                val modifier = second as androidx.compose.ui.t
                val contentColor = third as androidx.compose.runtime.internal.e_2
                val currentPage = p1 as Composer
                // p2 is cast to Int only as a type check; its value is not passed on, and the
                // changed flags come from updateChangedFlags with a fixed value.
                p2 as Int
                // This branch passes 49 to updateChangedFlags, whereas the other composable
                // branches pass 1.
                mainActivity.ScreenContent(
                    modifier,
                    contentColor,
                    currentPage,
                    updateChangedFlags(49)
                )
                return Unit
            }
            4 -> {
                val subscription = first as SubscriptionItem
                // The cast to Function1 is unchecked for its parameter type, so a callback of the
                // wrong shape fails only when the dialog calls it.
                val onDetails = second as Function1<Any?, Unit>
                val onTest = third as Function0<Unit>
                val composerA = p1 as Composer
                p2 as Int
                // The subscription and both callbacks are fixed at construction; only the Composer
                // arrives with each call.
                HomeComponents.ActionDialog(
                    subscription,
                    onDetails,
                    onTest,
                    composerA,
                    updateChangedFlags(1)
                )
                return Unit
            }
            5 -> {
                val subscriptionName = first as String
                val serverSummary = second as JsonValue
                val onSelect = third as Function1<Any?, Unit>
                val composer = p1 as Composer
                p2 as Int
                // The name, the server summary and the selection callback are all captured values;
                // only the Composer comes from p1.
                HomeComponents.ServerOrderSection(
                    subscriptionName,
                    serverSummary,
                    onSelect,
                    composer,
                    updateChangedFlags(1)
                )
                return Unit
            }
            6 -> {
                val backup = first as androidx.compose.ui.graphics.vector.f_2
                val text = second as String
                val contentClip = third as String
                val composer = p1 as Composer
                p2 as Int
                // backup and both strings are captured once and reused on every call of this
                // branch.
                HomeComponents.showInfoRow(
                    backup,
                    text,
                    contentClip,
                    composer,
                    updateChangedFlags(1)
                )
                return Unit
            }
            7 -> {
                val mode = first as String
                val clicks = second as String
                val details = third as KeyRoutingDetails
                val composer = p1 as Composer
                p2 as Int
                HomeComponents.RoutingSection(
                    mode,
                    clicks,
                    details,
                    composer,
                    updateChangedFlags(1)
                )
                return Unit
            }
            8 -> {
                // Only the List type is verified by this cast; its elements are not checked to be
                // SubscriptionItem until they are used.
                val items = first as List<SubscriptionItem>
                val mode = second as String
                val onAction = third as Function1<Any?, Unit>
                val composerA = p1 as Composer
                p2 as Int
                HomeComponents.SubscriptionList(
                    items,
                    mode,
                    onAction,
                    composerA,
                    updateChangedFlags(1)
                )
                return Unit
            }
            9 -> {
                val style = first as HomeThemeStyle
                val state = second as HomeScreenState
                val callbacks = third as HomeCallbacks
                val composerA = p1 as Composer
                p2 as Int
                // HomeLayout receives style, state and callbacks exactly as captured, so new
                // values require a new CompositionLambda.
                HomeLayout(style, state, callbacks, composerA, updateChangedFlags(1))
                return Unit
            }
            10 -> {
                val version = first as String
                val commit = second as String
                val onBack = third as Function0<Unit>
                val genericComposerA = p1 as Composer
                p2 as Int
                // version and commit are captured strings, and onBack is the callback for leaving
                // the screen.
                AppUiHelpers.AboutScreen(
                    version,
                    commit,
                    onBack,
                    genericComposerA,
                    updateChangedFlags(1)
                )
                return Unit
            }
            11 -> {
                // The settings object passed in is the one captured at construction, not a fresh
                // read on each call.
                val settings = first as TunnelSettings
                val onSelect = second as Function1<Any?, Unit>
                val onBack = third as Function0<Unit>
                val composer = p1 as Composer
                p2 as Int
                GeoUtils.NetworkSettingsScreen(
                    settings,
                    onSelect,
                    onBack,
                    composer,
                    updateChangedFlags(1)
                )
                return Unit
            }
            12 -> {
                val option = first as String
                val item = second as Function1<Any?, Unit>
                val onBack = third as Function0<Unit>
                val genericComposerA = p1 as Composer
                p2 as Int
                // option and item are captured together with onBack and handed to the screen
                // unchanged.
                diagnosticReportingScreen(
                    option,
                    item,
                    onBack,
                    genericComposerA,
                    updateChangedFlags(1)
                )
                return Unit
            }
            else -> {
                // This else branch handles index 13 and any other unmatched index, so an
                // out-of-range index still renders the subscriptions screen.
                val subscriptions = first as String
                val items = second as List<HomeLogItem>
                val onBack = third as Function0<Unit>
                val composer = p1 as Composer
                p2 as Int
                SettingsComposables.subscriptionsScreen(
                    subscriptions,
                    items,
                    onBack,
                    composer,
                    updateChangedFlags(1)
                )
                return Unit
            }
        }
    }
}
