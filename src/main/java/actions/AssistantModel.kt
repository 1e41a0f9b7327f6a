/*
 * The assistant's model types that AssistantController reads and publishes: the state all its
 * composables read, its stored flags, its delayed actions, the steps of a server search, the
 * subscriptions it describes and an import problem. Types that exist under other names are joined
 * here by alias (ButtonAction = the AssistantAction enum, ButtonIcon = AssistantIcon, a button =
 * the AssistantAction data class, TroubleKind = ConfigSource, TroubleCause = SourceType,
 * LocaleTable = LocalizedTextCatalog, ProviderSwitch = ProviderSelector, ProviderMessage = Notice).
 */
package actions

import android.content.Context
import app.dodo.dalnetro.home.ServerItem
import app.dodo.dalnetro.home.SubscriptionItem
import app.storage.FlutterPrefs
import java.time.Instant
import keys.AssistantHint

internal typealias ButtonAction = AssistantActionKind
typealias ButtonIcon = AssistantIcon
internal typealias AssistantButton = AssistantAction
typealias AssistantEdge = AnchorEdge
typealias TroubleKind = ConfigSource
typealias TroubleCause = SourceType
typealias LocaleTable = LocalizedTextCatalog
internal typealias ProviderSwitch = ProviderSelector
typealias ProviderMessage = Notice
typealias AssistantTask = SessionAction

/** The screen edge the assistant docks on; key is its stored name ("edge:position"). */
enum class AnchorEdge(val key: String) { LEFT("left"), RIGHT("right"), TOP("top"), BOTTOM("bottom") }

/** How a key that failed to import arrived. */
enum class TroubleSource { QR, CLIPBOARD, FILE, LINK }

/** The assistant's flags kept in FlutterSharedPreferences. */
class AssistantPreferences(context: Context) {
    internal val flutter = FlutterPrefs(context, 0)
}

/** Runs an action after a delay (on the main thread). */
fun interface ActionScheduler {
    fun scheduleDelayed(delay: Long, action: () -> Unit)
}

/** What the panel shows besides its idle content. */
abstract class AssistantStep
data class SearchingState(val subscriptionId: String) : AssistantStep()
data class FoundServer(val serverName: String, val latency: Int) : AssistantStep()
data class NothingState(val subscriptionId: String) : AssistantStep()
data class CannotCheckState(val subscriptionId: String) : AssistantStep()
data class ShareUrl(val url: String) : AssistantStep()

/** The hint for a subscription with a server marked "Service". */
data class ServiceServerId(val name: String) : AssistantHint() {
    override fun describe() = "service:$name"
}

/** One subscription as the assistant sees it. */
data class AssistantSubscription(
    val id: String,
    val name: String,
    val link: String,
    val servers: List<ServerItem>,
    val updatedAt: Instant?,
    val expiresAt: Instant?,
    val trafficUsed: String?,
    val trafficTotal: String?,
    val serviceServer: Boolean,
    val providerMessage: String?,
    val providerAnnouncement: String?,
    val supportUrl: String?,
    val renewUrl: String?,
    val shareUrl: String?,
    val actionLabel: String?,
    val actionUrl: String?,
    val noticeButtonText: String?,
    val noticeButtonUrl: String?,
) {
    companion object {
        /** Subscription links that can be fetched again, so a refresh reminder can be offered. */
        val allowedPrefixes = listOf("https://", "http://")

        /** The home list's subscription; its link is the one it shares (the subscription URL). */
        fun of(item: SubscriptionItem) = AssistantSubscription(
            item.id, item.name, item.shareUrl ?: "", item.servers, item.lastUpdatedAt, item.expiresAt,
            item.trafficUsed, item.trafficLimit, item.servers.any { it.serviceServer }, item.notice?.text,
            item.announcement, item.supportUrl, item.profileWebPageUrl, item.shareUrl, null, null,
            item.notice?.buttonText, item.notice?.buttonUrl,
        )
    }
}

/** A key that could not be imported: what it was, why, how it came and the provider's links. */
data class ImportTrouble(
    val kind: TroubleKind,
    val cause: TroubleCause,
    val source: TroubleSource,
    val details: String,
    val deviceLimit: Boolean,
    val providerNote: String?,
    val providerSupportUrl: String?,
    val providerPageUrl: String?,
    val pageUrl: String?,
)

/** Everything the assistant's composables show; see publishState for the fields kept under other names. */
internal data class AssistantState(
    val shown: Boolean,
    val searching: Boolean,
    val inputNeeded: Boolean,
    val anchor: AssistantAnchor,
    val attention: Boolean,
    val acknowledged: Boolean,
    val subline: String,
    val reminder: ReminderOffer?,
    val children: String,
    val healthy: String,
    val title: String,
    val open: String,
    val back: String,
    val done: String,
    val hasHint: Boolean,
    val hint: String,
    val switchGroup: ProviderSwitch?,
    val doctor: List<AssistantButton>,
    val howOn: Boolean,
    val share: ShareContent?,
    val offerDismiss: Boolean,
    val permissionSubline: String?,
) {
    /** The bubble's badge dot: a hint the user has not seen. */
    val hasBadge get() = attention

    /** The reminder card's pill text: the reminder action (kept in healthy). */
    val reminderQuestion get() = healthy
}

/** Ends a server search (AssistantController.startSearch) with its marker. */
internal class SearchTimeout(val controller: AssistantController, val marker: Int, val subscriptionId: String, val requestedAt: Long) : () -> Unit {
    override fun invoke() = controller.startSearch(marker, requestedAt, subscriptionId)
}

/** Takes a reminder offer off the panel once its time is up, unless another one replaced it. */
internal class RemindJob(val kind: Int, val controller: AssistantController, val offer: ReminderOffer) : () -> Unit {
    override fun invoke() {
        if (controller.reminder == offer) {
            controller.reminder = null
            controller.publishState()
        }
    }
}

/** A server's last ping in one subscription, from the activity's ping results. */
internal class ClassInfo(val kind: Int, val controller: AssistantController, val subscriptionId: String) : (ServerItem) -> AssistantPingValue? {
    override fun invoke(server: ServerItem): AssistantPingValue? = controller.host.activity.assistantPingValue(subscriptionId, server)
}
