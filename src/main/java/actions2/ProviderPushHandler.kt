/*
 * Acts on provider push messages only after the user has opted in to remote notifications and the
 * sending provider appears in the remote provider list. Each event kind takes its own path:
 * subscription refresh, expiry reminders, import offers, layout sync and key replacement. Most of
 * these paths are rate-limited per provider through claimCooldown, which keeps a JSON map of
 * last-claimed timestamps in preferences. An attached pushBridge takes over refreshes and offers;
 * without one, refreshes run inline and offers wait in pendingOffer.
 */
package actions2

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.dodo.dalnetro.geo.AppUiHelpers
import app.dodo.dalnetro.settings.LanguageSettings
import bridge.PushBridge
import checks.CooldownCheck
import app.v2ray.control.V2rayController
import link.ParsedLink
import app.storage.FlutterPrefs
import app.storage.PrefsEditor
import app.subscription.FailedFetch
import app.subscription.SubscriptionProfile
import app.subscription.SubscriptionClient
import app.subscription.SubscriptionProfiles
import app.subscription.Tagged
import app.layout.BlockManager
import app.layout.KeyReplaceSync
import app.layout.WireEvent as PushEvent
import ui.SurfaceRefresher
import app.json.JsonParser
import app.json.NamedThreadFactory
import java.net.URI
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object ProviderPushHandler {
    @JvmField
    val executor: ExecutorService = Executors.newSingleThreadExecutor(NamedThreadFactory(7))
    @Volatile
    @JvmField
    var pushBridge: PushBridge? = null
    /**
     * Each offer that arrives while no bridge is attached overwrites the previous one here.
     */
    @Volatile
    @JvmField
    var pendingOffer: ProviderOffer? = null

    /**
     * 86,400,000 ms; claimCooldown drops stored timestamps older than this, or later than now,
     * before saving.
     */
    private const val DAY_MS = 24L * 60L * 60L * 1000L

    /**
     * fromColdStart matters only for offers, and dataJson is read only for the _dodoTrusted flag
     * in the offer path.
     */
    fun handlePush(context: Context, link: ParsedLink, fromColdStart: Boolean, dataJson: Map<String, String>) {
        val p = FlutterPrefs(context, 0)
        // The comparison is != true, so a missing flag counts as opted out.
        if (p.getBool("dodo.remote_notifications.opt_in.v1") != true) return
        val record = BlockManager.getInstance(context).remoteSync.providerList()
        // Pushes from providers that are not in the remote list are dropped; record is reused
        // later for offer host matching.
        if (record.providers.none { it.providerId == link.providerId }) return

        when (link.event) {
            PushEvent.REFRESH_SUBSCRIPTION -> {
                val now = System.currentTimeMillis()
                // The cooldown is claimed before any work, so a refresh that finds no endpoints
                // still uses up this provider's window.
                if (!claimCooldown(p, "dodo.provider-push.last-refresh.v2", link.providerId, now, CooldownCheck(now, 3))) return

                val providerId = link.providerId
                val bridge = pushBridge
                // When a bridge is attached, it receives the matched subscription ids and this
                // path does no fetching itself.
                if (bridge != null) {
                    bridge.onRefresh(collectOfferUrls(context, providerId, PushSyncManager.loadSubscriptions(context)))
                    return
                }
                val repository = SubscriptionClient(context)
                val endpoints = collectOfferUrls(context, providerId, PushSyncManager.loadSubscriptions(context))
                var anySuccess = false
                for (endpoint in endpoints) {
                    // This is re-checked on every iteration, so a bridge that attaches mid-loop
                    // stops any further inline refreshes.
                    if (pushBridge != null) break
                    // A thrown exception becomes null and falls into the empty else branch, so one
                    // failing endpoint does not stop the rest.
                    when (val r = try {
                        repository.refresh(endpoint, null)
                    } catch (t: Throwable) {
                        null
                    }) {
                        is Tagged -> {
                            anySuccess = true
                            // Subscriptions are reloaded so expiry notifications use the stored,
                            // updated profile; if the id is gone, nothing is scheduled.
                            val updated = PushSyncManager.loadSubscriptions(context).firstOrNull { it.id == endpoint }
                            if (updated != null) ExpiryNotificationScheduler.getInstance(context).scheduleExpiryNotifications(updated, System.currentTimeMillis())
                        }
                        is FailedFetch -> if (r.retryable) {
                            if (r.cacheable) {
                                // A refresh is posted to the main looper only for a cacheable
                                // failure while V2Ray reports running; a check that throws counts
                                // as not running.
                                if (try { V2rayController.isV2rayRunning(context) } catch (t: Throwable) { false }) {
                                    Handler(Looper.getMainLooper()).post(SurfaceRefresher(context, 2))
                                }
                            }
                            // A retryable failure still counts toward the surface refresh below;
                            // non-retryable failures are ignored.
                            anySuccess = true
                        }
                        else -> {}
                    }
                }
                if (anySuccess) {
                    try {
                        val cache = BlockManager.getInstance(context)
                        // The provider store and cache seeding (BlockManager's updateSubscriptions and applyProviders,
                        // commented out there with the other version's stores they fill)
                        /*
                        val subs = repository.getSubscriptions()
                        cache.updateSubscriptions(subs, false)
                        cache.applyProviders(subs, false)
                        */
                    } catch (t: Throwable) {
                        // best effort; the refresh below still runs
                    }
                    // This runs once per push after at least one endpoint counted as a success, on
                    // PushWorker's executor rather than this object's.
                    PushWorker.executor.execute(SurfaceRefresher(context, 3))
                }
            }
            PushEvent.EXPIRY_REMINDER -> {
                val now = System.currentTimeMillis()
                // The reminder condition gets the local epoch day instead of the millisecond time,
                // yet claimCooldown still stores now.
                val day = LocalDate.now(ZoneId.systemDefault()).toEpochDay()
                if (!claimCooldown(p, "dodo.provider-push.last-reminder.v1", link.providerId, now, CooldownCheck(day, 4))) return

                val providerId = link.providerId
                val messageId = link.messageId
                val sched = ExpiryNotificationScheduler.getInstance(context)
                // Rescheduling every expiry is best effort, so a failure here does not stop the
                // reminders below.
                try { ExpiryNotificationScheduler.scheduleAllExpiries(sched) } catch (t: Throwable) { }

                val cache = BlockManager.getInstance(context)
                val subs = PushSyncManager.loadSubscriptions(context)
                // Only subscriptions whose hosts verify for this provider receive a reminder.
                val targetIds = PushSyncManager.matchVerifiedHosts(cache.remoteSync.providerList(), AppUiHelpers.singletonOrEmpty(providerId), BlockManager.toProviderEntries(subs)).map { it.subscriptionId }.toSet()
                // Falls back to English when the language setting cannot be read.
                val locale = try { LanguageSettings.getCurrentOption(context).languageCode } catch (t: Throwable) { "en" }
                val nowMs = System.currentTimeMillis()
                for (sub in subs) {
                    if (sub.id !in targetIds) continue
                    val zone = ZoneId.systemDefault()
                    val user = sub.user
                    val expiry = user.expiresAt?.trim().orEmpty()
                    if (expiry.isEmpty()) continue
                    // Skip keys whose expiry is a plain zero
                    val number = expiry.toDoubleOrNull()
                    if (number != null && number == 0.0) continue
                    // An expiry that cannot be parsed skips the subscription.
                    val local = TimestampParser.parseDateTime(expiry, zone) ?: continue
                    // A blank username falls back to the service name, then to the fixed app name.
                    val name = user.username.let { if (it.trim().isEmpty()) sub.serviceName ?: "DoDo APP" else it }
                    // floorDiv rounds negative values down, so -1500 micros gives -2 ms rather
                    // than -1.
                    val expiryMs = local.micros.floorDiv(1000L)
                    val today = Instant.ofEpochMilli(nowMs).atZone(zone).toLocalDate()
                    val expDate = Instant.ofEpochMilli(expiryMs).atZone(zone).toLocalDate()
                    // This counts calendar dates in the system zone, not 24-hour spans: an expiry
                    // at 00:30 tomorrow, seen at 23:00 today, gives 1.
                    val days = ChronoUnit.DAYS.between(today, expDate)
                    // Order matters: a past instant always gets the expired text, and days <= 0
                    // with a future instant means later today.
                    val body = when {
                        expiryMs <= nowMs -> LocalizedStrings.localize(locale, "notifyKeyExpiredBody").replace("@name", name)
                        days <= 0L -> LocalizedStrings.localize(locale, "notifyKeyExpireTodayBody").replace("@name", name)
                        else -> LocalizedStrings.localize(locale, "notifyKeyExpireDaysBody").replace("@name", name).replace("@days", days.toString())
                    }
                    val title = LocalizedStrings.localize(locale, "notifyKeyExpireTitle")
                    // The id joins the message id and the subscription id, cut to 256 characters,
                    // so a repeated message id yields the same id for each subscription.
                    sched.showInboxNotification(("dodo.provider-expiry.$messageId.${sub.id}").take(256), title, body)
                }
            }
            PushEvent.ADD_SUBSCRIPTION -> {
                val importUrl = link.importUrl
                // Offers are acted on only when the push opened the app from a cold start and
                // carries an import URL.
                if (importUrl == null || !fromColdStart) return
                val messageId = link.messageId
                // The message id is recorded under the lock before any validation, so a rejected
                // offer is not retried; only the last 50 ids are kept.
                synchronized(this) {
                    val handled = p.getStringList("dodo.provider-push.handled-offers.v1") ?: emptyList()
                    if (handled.contains(messageId)) return
                    val editor = p.sharedPreferences.edit()
                    PrefsEditor(editor).putStringList("dodo.provider-push.handled-offers.v1", (handled + messageId).takeLast(50))
                    editor.apply()
                }
                val cache = BlockManager.getInstance(context)
                val subs = PushSyncManager.loadSubscriptions(context)
                val matches = PushSyncManager.matchVerifiedHosts(record, AppUiHelpers.singletonOrEmpty(link.providerId), BlockManager.toProviderEntries(subs))
                // A URL that cannot be parsed, or that has no host, ends the offer silently.
                val host = (try { URI(importUrl).host?.lowercase() } catch (t: Throwable) { null }) ?: return
                // Untrusted offers must point at a host verified for this provider
                if (dataJson["_dodoTrusted"] != "1" && matches.none { it.host.equals(host, ignoreCase = true) }) return

                // The display name comes first from the remote branding of any matched
                // subscription, then from a matched subscription's service name, and is otherwise
                // null.
                val providerName = matches.firstNotNullOfOrNull { cache.remoteSync.entryFor(it.subscriptionId)?.branding?.displayName }
                    ?: matches.firstNotNullOfOrNull { match -> subs.firstOrNull { it.id == match.subscriptionId }?.serviceName }
                val offer = ProviderOffer(importUrl, providerName, link.messageId)
                // Without a bridge the offer is kept until one attaches
                val bridge = synchronized(this) {
                    // Reading pushBridge and setting pendingOffer in one synchronized block keeps
                    // the check and the store together.
                    pushBridge.also { if (it == null) pendingOffer = offer }
                }
                // onOffer is called outside the lock.
                if (bridge != null) bridge.onOffer(offer)
            }
            PushEvent.LAYOUT_CHANGED -> {
                val remoteSync = BlockManager.getInstance(context).remoteSync
                // Without a bridge the layout event is ignored, and no cooldown is claimed.
                if (pushBridge != null) {
                    // The flag is read under remoteSync's own lock, not this object's.
                    val enabled = synchronized(remoteSync.lock) { remoteSync.layoutSyncEnabled }
                    // When layout sync is disabled, the path returns before the cooldown, leaving
                    // the window free.
                    if (!enabled) return
                    val now = System.currentTimeMillis()
                    if (!claimCooldown(p, "dodo.provider-push.last-layout.v1", link.providerId, now, CooldownCheck(now, 5))) return

                    val subs = PushSyncManager.loadSubscriptions(context)
                    val providerId = link.providerId
                    val currentRecord = BlockManager.getInstance(context).remoteSync.providerList()
                    val ids = PushSyncManager.matchVerifiedHosts(currentRecord, AppUiHelpers.singletonOrEmpty(providerId), BlockManager.toProviderEntries(subs)).map { it.subscriptionId }
                    // Ids are deduplicated and sorted, so each subscription is scheduled once,
                    // with no delay, in a stable order.
                    for (id in ids.distinct().sorted()) {
                        remoteSync.scheduleSync(id, 0L)
                    }
                }
            }
            PushEvent.KEY_REPLACE -> {
                val now = System.currentTimeMillis()
                // Only the cooldown gates key replacement; no host matching is done here.
                if (!claimCooldown(p, "dodo.provider-push.last-key-replace.v1", link.providerId, now, CooldownCheck(now, 6))) return
                // The key replace job's forced sync (requestSync; ActionLambda kind 5, its finish
                // callback, is not in the tree)
                KeyReplaceSync.requestSync(context, true, null)
            }
        }
    }

    @JvmStatic
    fun collectOfferUrls(context: Context, providerId: String, subscriptions: ArrayList<SubscriptionProfile>): ArrayList<String> {
        val cache = BlockManager.getInstance(context).remoteSync
        val matchedIds = PushSyncManager.matchVerifiedHosts(
            cache.providerList(),
            AppUiHelpers.singletonOrEmpty(providerId),
            BlockManager.toProviderEntries(subscriptions)
        ).mapTo(ArrayList()) { it.subscriptionId }.toSet()

        // The output follows the order of the input list; matchedIds is a set only to speed up
        // lookup.
        return subscriptions
            .filter { it.id in matchedIds }
            .filter { val url = it.subscriptionUrl.trim().lowercase(); url.startsWith("https://") || url.startsWith("http://") }
            .mapTo(ArrayList()) { it.id }
    }

    /**
     * Returns true and records now only when condition accepts the provider's previous timestamp,
     * or null when none is stored; the whole read-check-write runs under this object's monitor, so
     * concurrent pushes cannot both claim.
     */
    internal fun claimCooldown(p: FlutterPrefs, key: String, providerId: String, now: Long, condition: (Long?) -> Boolean): Boolean {
        synchronized(this) {
            // Stored as a JSON object of provider id to last timestamp
            val stored = try {
                val text = p.getString(key) ?: "{}"
                val parser = JsonParser(text, 2)
                parser.skipWhitespace()
                val value = parser.parseValue(0)
                parser.skipWhitespace()
                // Trailing text, a parse error or a value that is not an object all give an empty
                // map, so condition sees null.
                if (parser.position != text.length) JsonParser.fail()
                value as Map<*, *>
            } catch (t: Throwable) {
                null
            }
            // Keys that are not strings and values that are not numbers are dropped, and numbers
            // are truncated to Long.
            val last = stored?.entries?.mapNotNull { (k, v) -> if (k is String && v is Number) k to v.toLong() else null }?.toMap() ?: emptyMap()
            if (!condition(last[providerId])) return false
            // Pruning keeps entries with 0 <= now - value <= DAY_MS; for example, a value 25 hours
            // old or one ahead of now is dropped.
            val next = last.filter { now - it.value in 0..DAY_MS }.toMutableMap()
            next[providerId] = now
            // At most the 32 newest entries by timestamp are saved, so with 33 providers the
            // oldest one is lost.
            p.applyConfig { putString(key, SubscriptionProfiles.toJsonString(next.entries.sortedBy { it.value }.takeLast(32).associate { it.key to it.value })) }
            return true
        }
    }
}
