/*
 * The types KeyReplaceSync works with, written from its calls: the stored subscriptions it may
 * change (SubscriptionRepository over the app's "subscriptionDataList"), the candidate and the
 * selection picked among them, the failure codes reported to the backend (KeyMatchResult), the
 * failed write of a link swap (Failure; app.subscription's Empty and Wrapper are the others) and the ledger (CacheBatch of Entry records,
 * kept by the rules of the other version's ReportLog: entries finished within three days before
 * and one day after now, at most 64, and results pending while unreported and unexpired).
 */
package app.layout

import android.content.Context
import app.storage.FlutterPrefs
import app.subscription.DeviceId
import app.subscription.Empty
import app.subscription.SubscriptionProfiles
import app.subscription.Wrapper
import app.subscription.SubscriptionProfile
import app.subscription.sha256Hex
import app.subscription.decodeCachedSubscription

/** A stored subscription a replacement may target. */
class DeviceKeyCandidate(val id: String, val providerId: String?, val subscriptionUrl: String)

sealed class TargetSelection
class SelectionMatched(val candidate: DeviceKeyCandidate) : TargetSelection()
class SelectionFailed(val reason: KeyMatchResult) : TargetSelection()

/** Why a replacement was not applied; value is the code sent with a "failed" result. */
enum class KeyMatchResult(val value: String) {
    INVALID("invalid"),
    NO_MATCHING_KEY("no_matching_key"),
    SEVERAL_KEYS_NEED_OLD_LINK("several_keys_need_old_link");

    companion object {
        @JvmStatic
        fun findLevelByValue(value: String?): KeyMatchResult? = entries.find { it.value == value }
    }
}

/** The stored list could not be written; the replacement may be tried again later. */
object Failure : SubscriptionProfiles()

/**
 * The subscriptions stored in the app's FlutterSharedPreferences ("subscriptionDataList"), read and
 * written as the home reads them.
 */
class SubscriptionRepository internal constructor(private val prefs: FlutterPrefs) {
    fun subscriptions(): List<SubscriptionProfile> =
        prefs.getSubscriptions().mapNotNull { runCatching { it.toString().decodeCachedSubscription() }.getOrNull() }

    /**
     * Puts newSubscriptionUrl in place of oldSubscriptionUrl in the subscription targetDeviceId of
     * the provider alteredProviderId. A subscription gone, changed meanwhile or of another provider
     * gives NO_MATCHING_KEY; a new link that is no http(s) URL gives INVALID.
     */
    fun resolveChannels(
        targetDeviceId: String,
        oldSubscriptionUrl: String,
        newSubscriptionUrl: String,
        alteredProviderId: String,
    ): SubscriptionProfiles {
        val stored = prefs.getSubscriptions()
        val index = stored.indexOfFirst { it.optString("id") == targetDeviceId }
        val profile = stored.getOrNull(index)?.let { runCatching { it.toString().decodeCachedSubscription() }.getOrNull() }
        val providerId = profile?.providerLink?.first ?: profile?.providerBindingHint?.first
        if (profile == null || profile.subscriptionUrl != oldSubscriptionUrl ||
            !providerId.equals(alteredProviderId, ignoreCase = true)
        ) {
            return Wrapper(KeyMatchResult.NO_MATCHING_KEY)
        }
        val scheme = newSubscriptionUrl.substringBefore("://", "").lowercase()
        if (scheme != "https" && scheme != "http") return Wrapper(KeyMatchResult.INVALID)
        val updated = stored.map { it.toString() }.toMutableList()
        // The provider binding goes with the link its provider handed out: its digest follows it.
        val binding = profile.providerLink?.let { DeviceId(it.first, it.second, sha256Hex(newSubscriptionUrl), false) }
        updated[index] = profile.copy(subscriptionUrl = newSubscriptionUrl, providerLink = binding).toJson()
        val written = runCatching {
            val editor = prefs.prefs.edit()
            app.storage.PrefsEditor(editor).putStringList("subscriptionDataList", updated)
            editor.commit()
        }.getOrDefault(false)
        if (!written) return Failure
        return Empty.INSTANCE
    }

    /** Whether the subscription id holds the selected server. */
    fun holdsSelected(id: String): Boolean {
        val selectedLink = prefs.getString("last_server_link")
        return selectedLink != null && subscriptions().any { it.id == id && selectedLink in it.links }
    }

    companion object {
        @JvmStatic
        fun get(context: Context): SubscriptionRepository = SubscriptionRepository(FlutterPrefs(context, 0))
    }
}

/** The replacement ledger: one Entry per handled replacement id. */
class CacheBatch(val entries: MutableList<Entry> = ArrayList()) {
    /** Entries whose result is still to be reported: unreported and not expired at now. */
    fun pruneOld(now: Long): List<Entry> = entries.filter { !it.reported && it.expiresAt > now }

    fun markAccepted(replacement: Replacement, now: Long) = put(replacement, null, now)

    fun markFailed(replacement: Replacement, reason: KeyMatchResult, now: Long) = put(replacement, reason.value, now)

    private fun put(replacement: Replacement, code: String?, now: Long) {
        entries.removeAll { it.id == replacement.id }
        entries.add(Entry(replacement.id, replacement.providerId, code, now, replacement.expiresAtMillis, false))
    }

    fun markReported(id: String) {
        entries.replaceAll { if (it.id == id) it.copy(reported = true) else it }
    }

    fun dropEntry(id: String) {
        entries.removeAll { it.id == id }
    }

    /** Keeps entries finished at most three days before and one day after now, at most 64. */
    fun compact(now: Long) {
        val kept = entries.filter { now - it.finishedAt <= 259_200_000L && it.finishedAt <= now + 86_400_000L }.take(64)
        entries.clear()
        entries.addAll(kept)
    }
}
