/*
 * Builds the process's RemoteNotificationManager (getManager) and turns a received push message
 * into an inbox item (toInboxMessage). Written from the callers' members (RemoteNotificationManager
 * .pushSync.getManager, PushSyncManager.toInboxMessage). The manager reads and writes the Flutter
 * preferences file, keeps its inbox there (NotificationInbox), posts through LocalNotifier and
 * starts with the push client that does nothing; the first received message switches it to
 * Firebase (as ConnectTask kind 0 does).
 */
package actions2

import android.content.Context
import app.commands.ProviderCommandHandler
import app.layout.DataParsers
import app.layout.ProviderList
import app.subscription.SubscriptionProfile
import app.subscription.decodeCachedSubscription
import link.ParsedLink
import subscription.SubscriptionInfo
import app.layout.InboxMessage
import app.layout.NotificationInbox
import app.storage.FlutterPrefs
import app.subscription.DateTimeUtil
import app.network.PhoneNetworkMonitor

internal class PushSyncManager {

    fun getManager(context: Context): RemoteNotificationManager {
        val app = context.applicationContext ?: context
        return RemoteNotificationManager.instance?.takeIf { it.services.context === app } ?: synchronized(this) {
            RemoteNotificationManager.instance?.takeIf { it.services.context === app }
                ?: RemoteNotificationManager(FlutterPrefs(app, 0), NotificationInbox(FlutterPrefs(app, 0)), LocalNotifier(app), NoOpTopicMessaging)
                    .also {
                        // A provider command goes to the provider push on its executor, failures
                        // dropped (ConnectTask kind 1)
                        it.commandHandler = ProviderCommandHandler { data, launched ->
                            val link = ParsedLink.parse(data) ?: return@ProviderCommandHandler
                            ProviderPushHandler.executor.execute {
                                runCatching { ProviderPushHandler.handlePush(app, link, launched, data) }
                            }
                        }
                        RemoteNotificationManager.instance = it
                    }
        }
    }

    companion object {
        /**
         * The stored subscriptions with their provider scopes (as the provider content reads them)
         * and their expiry (user.expiresAt, which the provider reminder reads).
         */
        @JvmStatic
        fun loadSubscriptions(context: Context): ArrayList<SubscriptionProfile> =
            FlutterPrefs(context, 0).getSubscriptions().mapNotNullTo(ArrayList()) { json ->
                runCatching {
                    val profile = json.toString().decodeCachedSubscription()
                    val expiresAt = json.optJSONObject("user")?.let { if (it.isNull("expiresAt")) null else it.optString("expiresAt") }
                    profile.copy(user = SubscriptionInfo(username = profile.user.username, expiresAt = expiresAt))
                }.getOrNull()
            }

        /**
         * The push opt-in prompt is asked once (dodo.remote_notifications.prompt_seen.v1), when a
         * stored subscription has a verified provider that can send to it.
         */
        @JvmStatic
        fun shouldAskOptIn(context: Context): Boolean =
            FlutterPrefs(context, 0).getBool("dodo.remote_notifications.prompt_seen.v1") != true &&
                verifiedProviders(loadSubscriptions(context)).providers.isNotEmpty()

        /**
         * Wants the topic of each verified provider of the stored subscriptions
         * ("dodo-provider-<id>", as the legacy list named them) and brings the push client's topic
         * subscriptions in step (syncTopics); nothing while pushes are not authorized.
         */
        @JvmStatic
        fun syncAll(context: Context) {
            val manager = RemoteNotificationManager.getInstance(context)
            manager.ensureInitialized()
            if (!manager.isAuthorized()) return
            val topics = verifiedProviders(loadSubscriptions(context)).providers.mapTo(LinkedHashSet()) { "dodo-provider-" + it.providerId }
            synchronized(manager.timeoutMillis) { manager.listener = topics }
            manager.syncTopics()
        }

        /**
         * The subscriptions among entries that a provider of providerIds has verified in record,
         * each with the provider's verified host.
         */
        @JvmStatic
        fun matchVerifiedHosts(record: ProviderList, providerIds: Set<String>, entries: List<SubscriptionProfile>): List<HostMatch> {
            val ids = entries.mapTo(HashSet()) { it.id }
            return record.providers.filter { it.providerId in providerIds }.flatMap { provider ->
                provider.subscriptions.filterKeys { it in ids }.map { (id, host) -> HostMatch(id, host) }
            }
        }

        /**
         * The message as an unread inbox item received at its sent time (else now); null when it
         * has no id or neither title nor body. The push message (PhoneNetworkMonitor's first
         * constructor) keeps the id in context, title in handler, body in extra, the string data in
         * delegate and the sent time in value.
         */
        @JvmStatic
        internal fun toInboxMessage(message: PhoneNetworkMonitor, now: Long): InboxMessage? {
            @Suppress("UNCHECKED_CAST")
            val data = message.delegate as HashMap<String, String>
            val id = message.context as String? ?: data["messageId"] ?: return null
            val sent = message.value as Long?
            return DataParsers.parseMessage(
                linkedMapOf(
                    "id" to id,
                    "title" to (message.handler as String? ?: data["title"]),
                    "body" to (message.extra as String? ?: data["body"]),
                    "receivedAt" to DateTimeUtil.fromEpochMillis(sent ?: now).toIsoString(),
                    "isRead" to false,
                    "timeSource" to if (sent != null) "legacy_sent_time" else "received",
                ),
            )
        }
    }
}
