/*
 * Runs an in-app assistant panel. It keeps mutable flags and the latest AssistantInputs snapshot,
 * works out hints, reminders, rescue and import-trouble messages from them, and after each change
 * rebuilds one immutable AssistantState and calls every listener. Most public methods change a few
 * fields and then call publishState, which reads all of them at once, so the published state is
 * only current after that call. Delayed follow-ups go through post with the current generation,
 * and server searches carry an epoch marker, so reset or a newer search makes older search
 * callbacks return early. Whether the intro and hint were shown, the last seen hint, the panel
 * anchor and the last reminder time are kept in the Flutter-shared preferences.
 */
package actions

import androidx.core.content.edit
import app.dodo.dalnetro.AssistantHost
import app.dodo.dalnetro.home.ByteSizes
import app.dodo.dalnetro.home.ConnectionState
import app.dodo.dalnetro.ui.LocalizedStrings as AssistantStrings
import app.dodo.dalnetro.ui.LocalizedStrings2 as LocalizedStrings
import keys.AssistantHint
import app.rescue.ProviderAnswer
import app.rescue.RescueMessages
import rescue.RescueMode
import app.rescue.RescuePresentation
import rescue.RescueStep
import app.storage.PrefsEditor
import java.net.URI
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import kotlin.math.ceil

internal class AssistantController(
    val host: AssistantHost,
    val preferences: AssistantPreferences,
    val scheduler: ActionScheduler,
    val languageTag: String
) {
    /**
     * Every time check (intro delay, expiry, reminder cooldown, search wait) reads this one
     * lambda, and all of them compare epoch milliseconds.
     */
    val clock: () -> Long = { System.currentTimeMillis() }
    /**
     * Used only to render the subscription expiry date in the greeting text.
     */
    val zone: ZoneId = ZoneId.systemDefault()
    /**
     * When non-null, this text fills the intro slot in place of the stock intro string, but only
     * while the assistant is enabled, not searching and not suspended.
     */
    var intro: String? = null
    /**
     * True from a successful maybeShowIntro until dismissIntro or start clears it; while true,
     * maybeScheduleReminder does nothing.
     */
    @JvmField var introShowing = false
    /**
     * Starting point for the 3-second wait in maybeShowIntro. While it stays 0, the elapsed time
     * counts from the epoch, so the wait is met at once.
     */
    var startedAt: Long = 0L
    /**
     * Set by start. While true, start returns early, reminders and the nudge are held back, and
     * the intro text is hidden.
     */
    @JvmField var searching = false
    /**
     * When set and step is IDLE, the hint text and buttons describe the import problem instead of
     * the normal greeting, and offerDismiss becomes true.
     */
    var trouble: ImportTrouble? = null
    /**
     * Takes precedence over trouble: while step is IDLE and this is set, its stage alone chooses
     * the hint text and the buttons.
     */
    var rescue: RescuePresentation? = null
    /**
     * First choice when publishState picks the subscription group to describe. A stale id just
     * falls through to the next rule.
     */
    var selectedId: String? = null
    /**
     * Set by onConnectionLost. It makes resolveHint report ConnectFailed for the selected server
     * before any other hint.
     */
    var offline = false
    /**
     * The reminder currently on offer. While it is non-null, no new reminder is scheduled and the
     * intro is not shown.
     */
    var reminder: ReminderOffer? = null
    var ready = false
    @JvmField var suspended = false
    @JvmField var attached = false
    /**
     * Passed to every post call together with the delayed action.
     */
    @JvmField var generation = 0
    /**
     * Incremented by reset and by startSearch. startSearch ignores any call whose marker differs,
     * so one increment cancels every search timeout still waiting.
     */
    var epoch = 0
    /**
     * Set the first time publishState posts the 6-second nudge. Nothing in this class clears it,
     * so the nudge is posted at most once here.
     */
    @JvmField var nudgeScheduled = false
    /**
     * Any non-null value stops maybeScheduleReminder.
     */
    var pending: String? = null
    /**
     * The hint description refreshSeen last saw, used to notice when the hint appears, changes or
     * goes away.
     */
    var lastLabel: String? = null
    /**
     * Starts empty and DISCONNECTED, so the publishState call in init runs without data and shows
     * the add-help text with the scan and paste buttons.
     */
    @JvmField var inputs: AssistantInputs = AssistantInputs(
        emptyList(),
        null,
        ConnectionState.DISCONNECTED,
        false,
        emptySet(),
        emptySet(),
        false,
        emptySet(),
        emptySet()
    )
    /**
     * A missing preference counts as enabled, while the hint and intro flags below count as not
     * yet shown unless they were stored as true.
     */
    @JvmField var enabled = preferences.flutter.getBool(KEY_ENABLED) ?: true
    @JvmField var step: AssistantStep = ContentPreset.IDLE
    @JvmField var hintShown = preferences.flutter.getBool(KEY_HINT_SHOWN) == true
    /**
     * The anchor is stored as "edge:position". A value with other than exactly two parts, an
     * unknown edge key, or a position that does not parse or is NaN or infinite gives DEFAULT. A
     * finite position is clamped, so a stored 1.7 becomes 1.0.
     */
    var anchor: AssistantAnchor = preferences.flutter.getString(KEY_ANCHOR)?.split(':')
        ?.takeIf { it.size == 2 }
        ?.let { parts ->
            val edge = AssistantEdge.entries.firstOrNull { it.key == parts[0] }
            val position = parts[1].toDoubleOrNull()?.takeIf(Double::isFinite)?.toFloat()
            if (edge != null && position != null) AssistantAnchor(edge, position.coerceIn(0f, 1f)) else null
        } ?: AssistantAnchor.DEFAULT
    /**
     * Description of the hint the user last opened the panel on. publishState raises attention
     * while the current hint's description differs from it. An empty value means no hint has been
     * seen.
     */
    var seenValue = preferences.flutter.getString(KEY_SEEN) ?: ""
    var introDone = preferences.flutter.getBool(KEY_INTRO_DONE) == true
    @JvmField var resumed = true
    /** True while the bubble is being dragged (AnchorPanel's drag handlers). */
    var isDragging = false
    /**
     * Placeholder only: init replaces it before any caller can read it.
     */
    var state = AssistantState(
        shown = false,
        searching = false,
        inputNeeded = false,
        anchor = AssistantAnchor.DEFAULT,
        attention = false,
        acknowledged = false,
        subline = "",
        reminder = null,
        children = "",
        healthy = "",
        title = "",
        open = "",
        back = "",
        done = "",
        hasHint = false,
        hint = "",
        switchGroup = null,
        doctor = emptyList(),
        howOn = false,
        share = null,
        offerDismiss = false,
        permissionSubline = null
    )
    /**
     * Called one after another at the end of each publishState, on the calling thread, with no
     * arguments. Listeners are expected to read state themselves.
     */
    val listeners = ArrayList<() -> Unit>()

    /**
     * Property initializers and this block run top to bottom, so this block must stay below
     * listeners and the persisted fields, or publishState would read them before they are set.
     */
    init {
        publishState()
    }

    /**
     * Tracks changes in the current hint. If a new hint appears, any reminder is dropped so the
     * hint is not hidden behind it. If the hint goes away, the seen value is cleared and a
     * follow-up task is posted. Clearing it means the same hint, if it comes back later, raises
     * attention again.
     */
    fun refreshSeen() {
        val hint = resolveHint(null)
        val label = hint?.describe()
        if (label != lastLabel) {
            lastLabel = label
            if (label != null) {
                reminder = null
                return
            }
            seenValue = ""
            // Writes the prefixed key straight into the underlying SharedPreferences. The KTX edit
            // call applies the change without waiting for the disk write.
            preferences.flutter.prefs.edit { putString("flutter." + KEY_SEEN, "") }
            if (attached) {
                post(generation, 2_000L, AssistantTask(this, 8))
            }
        }
    }

    /**
     * Any startSearch call that still holds the old marker becomes a no-op.
     */
    fun bumpEpoch() {
        epoch++
    }

    /**
     * Returns the panel to its idle content and cancels a running search through the epoch bump.
     * It does not publish, so callers must call publishState afterwards.
     */
    fun reset() {
        searching = false
        trouble = null
        rescue = null
        bumpEpoch()
        step = ContentPreset.IDLE
    }

    /** Closes the panel (the sheet's backdrop): idle content again, then published. */
    fun close() {
        reset()
        publishState()
    }

    /** The reminder card's close: the offer leaves the panel. */
    fun dismissReminder() {
        reminder = null
        publishState()
    }

    /** The reminder card's pill: a ping check of the subscription, or fetching it again. */
    fun acceptReminder() {
        val offer = reminder ?: return
        onReminder(host.activity, this, offer)
    }

    /**
     * Shows the one-time intro once the assistant has been idle long enough. If any condition is
     * not met, it checks again every second for as long as the intro is still pending and the
     * controller is attached.
     */
    fun maybeShowIntro() {
        if (!introDone && attached) {
            val current = inputs
            val troubled = trouble != null || rescue != null
            // The hint takes priority: while subscriptions exist and the hint was never shown, the
            // intro waits.
            val pendingHint = !hintShown && current.subscriptions.isNotEmpty()
            val elapsed = clock() - startedAt
            // The intro needs at least 3 seconds since startedAt and a panel free of editing,
            // importing, searching, trouble, rescue and reminders.
            if (ready && enabled && !introDone && resumed && !current.covered && !searching && !troubled &&
                !current.importing && !suspended && !pendingHint && reminder == null && elapsed >= 3_000L
            ) {
                introDone = true
                // Saved as done before it is displayed, so it never shows twice, even if the app
                // stops while it is on screen.
                preferences.flutter.prefs.edit { PrefsEditor(this).putBool(KEY_INTRO_DONE, true) }
                introShowing = true
                publishState()
                // Schedules the follow-up that ends the intro's display after 4 seconds.
                post(generation, 4_000L, AssistantTask(this, 3))
                return
            }
            // Polls again in 1 second. This also happens when the app is not resumed or the
            // assistant is disabled, until the controller is detached.
            post(generation, 1_000L, AssistantTask(this, 4))
        }
    }

    /**
     * Offers at most one reminder a day, and only for the current input group, only while nothing
     * else occupies the panel and only when there is no diagnostic hint to show.
     */
    fun maybeScheduleReminder() {
        if (!enabled || !attached || !ready || !hintShown || searching || introShowing ||
            reminder != null || pending != null || trouble != null || rescue != null ||
            inputs.importing || resolveHint(null) != null
        ) {
            return
        }
        val input = AssistantUtils.findInputGroup(inputs) ?: return
        val servers = input.servers
        val id = input.id
        // Newest successful ping time across the group's servers, read from each server's stored
        // latency record. It is null when no server has one.
        val lastPingAt = servers.mapNotNull { server ->
            val activity = host.activity
            activity.assistantPingValue(id, server)?.measuredAtMs
        }.maxOrNull()
        val name = input.name
        // Only subscriptions whose link matches a known prefix are offered a refresh reminder.
        val refreshable = AssistantSubscription.allowedPrefixes.any { prefix ->
            input.link.trim().lowercase(Locale.ROOT).startsWith(prefix)
        }
        val noServers = servers.isEmpty()
        val updatedAt = input.updatedAt?.toEpochMilli()
        val now = clock()
        val lastReminderAt = preferences.flutter.getLong(KEY_REMINDER_AT) ?: 0L
        val current = inputs
        val connected = current.phase != ConnectionState.DISCONNECTED
        val busy = id in current.pinging || id in inputs.refreshing
        // Reminders need servers in the group, no active connection, and no ping or refresh
        // already running for this group.
        val candidate = if (!noServers && !connected && !busy &&
            (lastReminderAt <= 0L || now < lastReminderAt || now - lastReminderAt >= 86_400_000L)
        ) {
            // A refresh offer wins when the subscription is refreshable and was last updated at
            // least 24 hours ago. For example, an update 30 hours old gives a SUBSCRIPTION offer.
            if (refreshable && updatedAt != null && updatedAt > 0L && now - updatedAt >= 86_400_000L) {
                ReminderOffer(TestKind.SUBSCRIPTION, id, name)
            } else {
                val lastPing = lastPingAt ?: 0L
                // Otherwise a ping check is offered when no ping ever succeeded or the newest one
                // is 6 hours old or more. A ping 2 hours old gives no offer.
                if (lastPing <= 0L || now - lastPing >= 21_600_000L) {
                    ReminderOffer(TestKind.PING, id, name)
                } else {
                    null
                }
            }
        } else {
            null
        }
        if (candidate != null) {
            val at = clock()
            // The time is stored when the offer is made, so the cooldown starts even if the user
            // ignores it.
            preferences.flutter.prefs.edit { PrefsEditor(this).putLong(at, KEY_REMINDER_AT) }
            reminder = candidate
            // Schedules RemindJob 12 seconds later with this exact offer.
            scheduler.scheduleDelayed(12_000L, RemindJob(0, this, candidate))
            publishState()
        }
    }

    /**
     * Picks the most important problem to report for one subscription. Connection failure and a
     * downed selected server come first, and only for the active subscription. Then come service
     * server, provider message, expired, and expiring within 3 days. It returns null when none
     * apply or there are no subscriptions.
     */
    fun resolveHint(target: String?): AssistantHint? {
        val current = inputs
        val failed = offline
        val strings = localizedStrings()
        val now = clock()
        val selectedLink = current.selectedLink
        val subscriptions = current.subscriptions
        // The active subscription is the one holding the selected server link.
        val active = subscriptions.firstOrNull { item -> item.servers.any { it.link == selectedLink } }
        // The explicit target comes first, then the active subscription, then the first
        // subscription with servers, then any subscription.
        val chosen = (if (target != null) subscriptions.firstOrNull { it.id == target } else null)
            ?: active
            ?: subscriptions.firstOrNull { it.servers.isNotEmpty() }
            ?: subscriptions.firstOrNull()
            ?: return null
        val name = chosen.name
        if (active != null && active.id == chosen.id) {
            val server = active.servers.firstOrNull { it.link == selectedLink }
            if (server != null) {
                if (failed) {
                    return ConnectFailed(server.name.trim())
                }
                if (server.link in current.failedLinks) {
                    return ServerDown(server.name.trim())
                }
            }
        }
        if (chosen.serviceServer) {
            return ServiceServerId(name)
        }
        chosen.providerMessage?.takeIf { it.isNotEmpty() }?.let { return ProviderMessage(it) }
        val expiresAt = chosen.expiresAt
        if (expiresAt != null) {
            val left = expiresAt.toEpochMilli() - now
            if (left <= 0L) {
                return Expired(name)
            }
            // Rounds up to whole days as a Double division. For example, 2.5 days left gives 3 and
            // counts as expiring, while 3.2 days gives 4 and no hint.
            if (ceil(left / 8.64E7).toInt() <= 3) {
                val remainingMs = expiresAt.toEpochMilli() - now
                val remaining = if (remainingMs > 0L) {
                    // Under one day left shows the last-day text. Otherwise the rounded-up day
                    // count replaces @days, so 2.5 days shows 3.
                    if (remainingMs < 86_400_000L) {
                        strings["lastDay"]
                    } else {
                        val days = ceil(remainingMs / 8.64E7).toInt()
                        strings["daysRemaining"]?.replace("@days", days.toString())
                    }
                } else {
                    null
                }
                // If the locale lacks the needed string, no expiring hint is reported.
                if (!remaining.isNullOrEmpty()) {
                    return Expiring(name, remaining)
                }
            }
        }
        return null
    }

    /**
     * Finishes a server search that start-up code began at requestedAt. The marker must match
     * epoch and the step must still be SearchingState, or the call is stale and does nothing.
     */
    fun startSearch(marker: Int, requestedAt: Long, subscriptionId: String) {
        if (marker != epoch || step !is SearchingState) {
            return
        }
        val elapsed = clock() - requestedAt
        // The search always runs for at least 1.5 seconds. Called 1,000 ms after the request, it
        // reschedules itself for the remaining 500 ms with the same marker.
        if (elapsed < 1_500L) {
            scheduler.scheduleDelayed(1_500L - elapsed, SearchTimeout(this, marker, subscriptionId, requestedAt))
            return
        }
        // Invalidates this marker, so a duplicate timeout for the same search returns early.
        epoch++
        val servers = (inputs.subscriptions.firstOrNull { it.id == subscriptionId }?.servers ?: emptyList())
            .filter { server -> server.link !in inputs.networkRuledOut && server.networkOnly == null }
        val query = ClassInfo(0, this, subscriptionId)
        // Only servers pinged since the search started can be ranked.
        val next = if (servers.isNotEmpty() && servers.any { (query(it)?.measuredAtMs ?: 0L) >= requestedAt }) {
            // Returns the chosen server and its latency, or null when no candidate qualifies.
            val best = AssistantUtils.findFastestServer(servers, requestedAt, query)
            if (best != null) {
                val server = best.first
                val latency = best.second
                val link = server.link
                val activity = host.activity
                // Selects the same server in the activity's own subscription model by id and link.
                // If that lookup fails, nothing is selected but FoundServer is still shown.
                activity.subscription?.let { home ->
                    home.subscriptions.firstOrNull { it.id == subscriptionId }?.let { item ->
                        item.servers.firstOrNull { it.link == link }?.let { match ->
                            activity.selectServer(item, match)
                        }
                    }
                }
                FoundServer(server.name.trim(), latency)
            } else {
                NothingState(subscriptionId)
            }
        } else {
            // Reached when no server is eligible or none was checked after requestedAt.
            CannotCheckState(subscriptionId)
        }
        step = next
        publishState()
    }

    /**
     * Builds the lookup table for all assistant text.
     */
    fun localizedStrings(): Map<String, String> {
        val table = LocaleTable.getLanguageTable(languageTag)
        val messages = RescueMessages.localizedMessages
        // The rescue messages are merged last, so on a duplicate key they override the language
        // table. The language is the tag's first two letters, so "pt-BR" looks up "pt", and an
        // unknown language falls back to "en" through getValue.
        return table + (messages[languageTag.lowercase(Locale.ROOT).take(2)] ?: messages.getValue("en"))
    }

    /**
     * Hides the intro and, when attached, schedules a follow-up task 2 seconds later. It does
     * nothing if the intro is not showing.
     */
    fun dismissIntro() {
        if (!introShowing) {
            return
        }
        introShowing = false
        publishState()
        if (attached) {
            post(generation, 2_000L, AssistantTask(this, 2))
        }
    }

    // Runs the action after the delay unless the generation has changed meanwhile.
    fun post(generation: Int, delay: Long, action: () -> Unit) {
        scheduler.scheduleDelayed(delay, GuardedAction(this, generation, action, 0))
    }

    /**
     * Marks the hint as shown, once. The value is persisted so it survives restarts, and a
     * follow-up task is posted 2 seconds later when attached.
     */
    fun markHintShown() {
        if (!hintShown) {
            hintShown = true
            preferences.flutter.prefs.edit { PrefsEditor(this).putBool(KEY_HINT_SHOWN, true) }
            if (attached) {
                post(generation, 2_000L, AssistantTask(this, 0))
            }
        }
    }

    /**
     * Ignored while connected. Otherwise it sets the offline flag and lets refreshSeen react to
     * the ConnectFailed hint this produces.
     */
    fun onConnectionLost() {
        if (inputs.phase == ConnectionState.CONNECTED) {
            return
        }
        offline = true
        refreshSeen()
        publishState()
    }

    /**
     * Opens the assistant session. It clears the intro, the reminder and the step content, and
     * records the current hint as seen, which clears the attention flag on the next publish.
     */
    fun start() {
        if (searching || !enabled) {
            return
        }
        searching = true
        step = ContentPreset.IDLE
        reminder = null
        introShowing = false
        // Opening the assistant also counts as having shown the hint.
        markHintShown()
        val hint = resolveHint(null)
        if (hint != null) {
            seenValue = hint.describe()
            val value = hint.describe()
            preferences.flutter.prefs.edit { putString("flutter." + KEY_SEEN, value) }
        }
        publishState()
    }

    /**
     * Rebuilds the entire AssistantState from the current fields and inputs, then notifies
     * listeners. Every text, button list and flag is computed fresh on each call, so it is cheap
     * to call after any change and nothing else has to be kept in sync.
     */
    fun publishState() {
        val strings = localizedStrings()
        val current = inputs
        val ordered = current.sortedSubscriptions()
        // The group is chosen in this order: the explicitly selected id, then the subscription
        // holding the selected server, then the first subscription in sorted order.
        val group = ordered.firstOrNull { it.id == selectedId }
            ?: ordered.firstOrNull { item -> item.servers.any { it.link == current.selectedLink } }
            ?: ordered.firstOrNull()
        val hint = resolveHint(null)
        // True while the hint has not been shown yet and there is something to show it about. It
        // is published as acknowledged and triggers the one-time nudge.
        val showable = enabled && ready && !hintShown && !suspended && !searching &&
            inputs.subscriptions.isNotEmpty()
        if (showable && !nudgeScheduled && attached) {
            nudgeScheduled = true
            post(generation, 6_000L, AssistantTask(this, 6))
        }
        val offer = reminder
        // Attention is raised when a hint exists that differs from the last one the user saw.
        // Suspension always suppresses it.
        val attention = !suspended && hint != null && hint.describe() != seenValue
        val subline = strings["assistantHint"] ?: ""
        val reminderText = if (offer != null) {
            // The kind chooses the text key. A missing translation falls back to the key itself,
            // and @name is filled in when the offer carries a subscription name.
            var label = if (offer.kind == TestKind.SUBSCRIPTION) "reminderSubscription" else "reminderPing"
            val name = offer.subscriptionName
            label = strings[label] ?: label
            if (name != null) {
                label = label.replace("@name", name)
            }
            label
        } else {
            null
        } ?: ""
        val reminderAction = offer?.let {
            strings[if (it.kind == TestKind.SUBSCRIPTION) "reminderRefresh" else "reminderCheck"]
        } ?: ""
        val title = AssistantUtils.format(strings, "assistantTitle")
        val open = AssistantUtils.format(strings, "assistantOpen")
        val back = AssistantUtils.format(strings, "assistantBack")
        // Title, open and back come from the formatter, while done falls back to a literal English
        // word.
        val done = strings["done"] ?: "Done"
        // Any step other than IDLE means the panel shows step-specific content.
        val hasHint = step != ContentPreset.IDLE

        // Rescue text only replaces the normal content while the step is IDLE. During a search or
        // a result it is ignored.
        val rescueText = rescue?.takeIf { step == ContentPreset.IDLE }?.let { presentation ->
            val subscriptions = inputs.subscriptions
            val name = presentation.subscriptionId?.let { id ->
                subscriptions.firstOrNull { it.id == id }?.name
            } ?: ""
            when (val stage = presentation.stage) {
                RescueStep.ADDING -> strings["rescueAdding"] ?: "rescueAdding"
                RescueStep.OFFER -> (strings["rescueOffer"] ?: "rescueOffer").replace("@name", name)
                RescueStep.REFRESHING -> (strings["rescueRefreshing"] ?: "rescueRefreshing").replace("@name", name)
                RescueStep.DONE -> {
                    val key = if (presentation.mode == RescueMode.ADD) "rescueAdded" else "rescueUpdated"
                    (strings[key] ?: key).replace("@name", name)
                }
                RescueStep.FAILED -> strings["rescueFailed"] ?: "rescueFailed"
                is ProviderAnswer -> (strings["rescueProviderAnswer"] ?: "rescueProviderAnswer") + "\n\n" + stage.text
                else -> throw NoWhenBranchMatchedException()
            }
        }
        // With no rescue text, the content depends on the step. In IDLE, import trouble is shown
        // if present, and otherwise the group's hint or a greeting.
        val hintText = rescueText ?: run {
            val currentStep = step
            val currentTrouble = trouble
            val groupHint = resolveHint(group?.id)
            val subscriptions = inputs.subscriptions
            when (currentStep) {
                ContentPreset.IDLE -> if (currentTrouble != null) {
                    // A device-limit problem gets its own text. The provider's note, if any, goes
                    // between the explanation and the advice.
                    if (currentTrouble.deviceLimit) {
                        val parts = mutableListOf(AssistantUtils.format(strings, "troubleDeviceLimit"))
                        currentTrouble.providerNote?.let { note ->
                            parts.add(AssistantUtils.format(strings, "troubleProviderNote") + " \u00ab" + note + "\u00bb")
                        }
                        parts.add(AssistantUtils.format(strings, "troubleDeviceLimitAdvice"))
                        parts.joinToString("\n\n")
                    } else {
                        val kindKey = when (currentTrouble.kind) {
                            TroubleKind.SUBSCRIPTION -> "troubleKindSubscription"
                            TroubleKind.SERVER -> "troubleKindServer"
                            TroubleKind.JSON -> "troubleKindJSON"
                            TroubleKind.PROTECTED -> "troubleKindProtected"
                            TroubleKind.LIST -> "troubleKindList"
                            TroubleKind.UNKNOWN -> "troubleKindUnknown"
                        }
                        // An empty details string is dropped, so only the intro line may remain.
                        val parts = mutableListOf(
                            AssistantUtils.format(strings, "troubleIntro") + " " + AssistantUtils.format(strings, kindKey),
                            currentTrouble.details
                        ).filter { it.isNotEmpty() }.toMutableList()
                        when (currentTrouble.cause) {
                            TroubleCause.KEY -> {
                                // Key problems get advice that matches how the key arrived.
                                // Clipboard and file share the paste advice.
                                val adviceKey = when (currentTrouble.source) {
                                    TroubleSource.QR -> "troubleAdviceQR"
                                    TroubleSource.CLIPBOARD, TroubleSource.FILE -> "troubleAdvicePaste"
                                    TroubleSource.LINK -> "troubleAdviceLink"
                                }
                                parts.add(
                                    AssistantUtils.format(strings, "troubleCauseKey") + " " +
                                        AssistantUtils.format(strings, adviceKey)
                                )
                            }
                            TroubleCause.NETWORK -> parts.add(AssistantUtils.format(strings, "troubleCauseNetwork"))
                            TroubleCause.PROVIDER -> parts.add(AssistantUtils.format(strings, "troubleCauseProvider"))
                            TroubleCause.DEVICE -> Unit
                        }
                        parts.joinToString("\n\n")
                    }
                } else {
                    // A non-blank provider announcement, shown after the provider's name.
                    val announcement = group?.let { item ->
                        item.providerAnnouncement?.trim()?.takeIf { it.isNotEmpty() }?.let { text ->
                            AssistantUtils.format(strings, "assistantFromProvider", item.name) + "\n" + text
                        }
                    }
                    // Turns the group's hint into one line. These hints come from resolveHint with
                    // the group id, so they may differ from the hint used for attention.
                    val hintLine = when (groupHint) {
                        is ConnectFailed -> AssistantUtils.format(strings, "assistantConnectFailed", groupHint.server)
                        is ServerDown -> AssistantUtils.format(strings, "assistantServerDown", groupHint.server)
                        is ProviderMessage -> groupHint.text
                        is Expired -> AssistantUtils.format(strings, "assistantExpired", groupHint.name)
                        is ServiceServerId -> LocalizedStrings.translate(languageTag, "assistantServiceServer")
                            .replace("@name", groupHint.name)
                        is Expiring -> AssistantUtils.format(
                            strings,
                            "assistantExpiring",
                            groupHint.name,
                            groupHint.left.removeSuffix(".")
                        )
                        null -> null
                        else -> throw NoWhenBranchMatchedException()
                    }
                    // A hint line always comes first, followed by the announcement when there is
                    // one.
                    if (hintLine != null) {
                        listOfNotNull(hintLine, announcement).joinToString("\n\n")
                    } else if (group == null) {
                        AssistantUtils.format(strings, "assistantAddHelp")
                    } else {
                        val parts = mutableListOf(AssistantUtils.format(strings, "assistantHello"))
                        if (announcement != null) {
                            parts.add(announcement)
                        }
                        // The expiry is a medium-style date in the panel's language and the device
                        // time zone.
                        val expiry = group.expiresAt?.let { at ->
                            val date = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
                                .withLocale(Locale.forLanguageTag(languageTag)).withZone(zone).format(at)
                            (strings["expiresAt"] ?: "Expires") + ": " + date
                        }
                        // formatTraffic may return null, and blank parts are dropped. If both are
                        // missing, no detail line is added.
                        val details = listOfNotNull(expiry, ByteSizes.formatSizeRange(group.trafficUsed, group.trafficTotal))
                            .map { it.trim() }
                            .filter { it.isNotEmpty() }
                        if (details.isNotEmpty()) {
                            parts.add(group.name + ": " + details.joinToString(" \u00b7 "))
                        }
                        parts.joinToString("\n\n")
                    }
                }

                ContentPreset.PICK_SUBSCRIPTION -> AssistantUtils.format(strings, "assistantPickSubscription")
                is SearchingState -> AssistantUtils.format(
                    strings,
                    "assistantSearching",
                    AssistantUtils.subscriptionName(currentStep.subscriptionId, subscriptions)
                )
                is FoundServer -> AssistantUtils.format(
                    strings,
                    "assistantFound",
                    currentStep.serverName,
                    currentStep.latency.toString()
                )
                is NothingState -> AssistantUtils.format(
                    strings,
                    "assistantNothing",
                    AssistantUtils.subscriptionName(currentStep.subscriptionId, subscriptions)
                )
                is CannotCheckState -> AssistantUtils.format(strings, "assistantCannotCheck")
                is ShareUrl -> AssistantUtils.format(strings, "assistantShareHint")
                else -> throw NoWhenBranchMatchedException()
            }
        }

        // The provider switch appears only in idle content without trouble or rescue, and only
        // when there is more than one subscription to switch to.
        val providerSwitch = group?.takeIf {
            step == ContentPreset.IDLE && trouble == null && rescue == null && inputs.sortedSubscriptions().size > 1
        }?.let { item ->
            ProviderSwitch(
                AssistantUtils.format(strings, "assistantCurrentProvider"),
                item.name,
                AssistantUtils.format(strings, "assistantChange")
            )
        }

        // Rescue buttons replace all others while the step is IDLE. OFFER gives try and not-now,
        // FAILED and provider answers give a support button, and other stages give none.
        val buttons: List<AssistantButton> = rescue?.takeIf { step == ContentPreset.IDLE }?.let { presentation ->
            val id = presentation.id
            val subscriptions = inputs.subscriptions
            when (presentation.stage) {
                RescueStep.OFFER -> listOf(
                    AssistantButton(
                        ButtonAction.RESCUE_TRY,
                        AssistantUtils.format(strings, "rescueTry"),
                        ButtonIcon.RESCUE,
                        id
                    ),
                    AssistantButton(
                        ButtonAction.RESCUE_DISMISS,
                        AssistantUtils.format(strings, "rescueNotNow"),
                        ButtonIcon.DISMISS,
                        id
                    )
                )
                // The subscription's support URL is used only if it parses as a URI with a
                // non-empty scheme. Parse errors are caught, so a bare "support" falls back to the
                // fixed default.
                RescueStep.FAILED, is ProviderAnswer -> {
                    // Falls back to the default support chat when the provider has no usable URL.
                    val supportUrl = presentation.subscriptionId
                        ?.let { sid -> subscriptions.firstOrNull { it.id == sid } }
                        ?.supportUrl
                        ?.trim()
                        ?.takeIf { it.isNotEmpty() }
                        ?.takeIf { candidate -> !runCatching { URI(candidate).scheme }.getOrNull().isNullOrEmpty() }
                        ?: "https://t.me/example_support"
                    listOf(
                        AssistantButton(
                            ButtonAction.SUPPORT,
                            strings["assistantSupport"] ?: "assistantSupport",
                            ButtonIcon.SUPPORT,
                            supportUrl
                        )
                    )
                }
                else -> emptyList()
            }
        } ?: run {
            val currentStep = step
            val currentTrouble = trouble
            val currentInputs = inputs
            val phase = currentInputs.phase
            when (currentStep) {
                // Trouble buttons are added in a fixed order: provider support, provider page,
                // retry, re-entry options, and the trouble's own page last.
                ContentPreset.IDLE -> if (currentTrouble != null) {
                    val source = currentTrouble.source
                    val cause = currentTrouble.cause
                    val list = ArrayList<AssistantButton>()
                    currentTrouble.providerSupportUrl?.let { url ->
                        list.add(
                            AssistantButton(
                                ButtonAction.OPEN_PAGE,
                                AssistantUtils.format(strings, "troubleProviderSupport"),
                                ButtonIcon.SUPPORT,
                                url
                            )
                        )
                    }
                    currentTrouble.providerPageUrl?.let { page ->
                        val lower = page.lowercase(Locale.ROOT)
                        // Links starting with tg: or containing t.me/ get the TELEGRAM icon, and
                        // all others get PAGE.
                        val icon = if (!lower.startsWith("tg:") && !lower.contains("t.me/")) {
                            ButtonIcon.PAGE
                        } else {
                            ButtonIcon.TELEGRAM
                        }
                        list.add(
                            AssistantButton(
                                ButtonAction.OPEN_PAGE,
                                AssistantUtils.format(strings, "troubleProviderPage"),
                                icon,
                                page
                            )
                        )
                    }
                    // Retrying is pointless for a bad key, so only other causes get the retry
                    // button.
                    if (cause != TroubleCause.KEY) {
                        list.add(
                            AssistantButton(
                                ButtonAction.TROUBLE_RETRY,
                                AssistantUtils.format(strings, "troubleRetry"),
                                ButtonIcon.REFRESH,
                                null
                            )
                        )
                    }
                    // Because && binds tighter than ||, this reads as a bad key, or a provider
                    // problem that is not a device limit.
                    if (cause == TroubleCause.KEY || cause == TroubleCause.PROVIDER && !currentTrouble.deviceLimit) {
                        // For a QR source, scan-again comes before paste. For other sources, the
                        // generic scan button comes after paste.
                        if (source == TroubleSource.QR) {
                            list.add(
                                AssistantButton(
                                    ButtonAction.TROUBLE_SCAN,
                                    AssistantUtils.format(strings, "troubleScanAgain"),
                                    ButtonIcon.SCAN,
                                    null
                                )
                            )
                        }
                        list.add(
                            AssistantButton(
                                ButtonAction.TROUBLE_PASTE,
                                AssistantUtils.format(strings, "troublePasteAgain"),
                                ButtonIcon.PASTE,
                                null
                            )
                        )
                        if (source != TroubleSource.QR) {
                            list.add(
                                AssistantButton(
                                    ButtonAction.SCAN_QR,
                                    AssistantUtils.format(strings, "scanQr"),
                                    ButtonIcon.SCAN,
                                    null
                                )
                            )
                        }
                    }
                    currentTrouble.pageUrl?.let { url ->
                        list.add(
                            AssistantButton(
                                ButtonAction.OPEN_PAGE,
                                AssistantUtils.format(strings, "troubleOpenPage"),
                                ButtonIcon.PAGE,
                                url
                            )
                        )
                    }
                    list
                } else if (group != null) {
                    // Normal group buttons, in order: find server, check connection, provider
                    // action, notice, renew, support, share, and refresh last.
                    buildList {
                        val id = group.id
                        add(
                            AssistantButton(
                                ButtonAction.FIND_SERVER,
                                AssistantUtils.format(strings, "assistantFindServer"),
                                ButtonIcon.BOLT,
                                id
                            )
                        )
                        // Checking the connection only makes sense while connected.
                        if (phase == ConnectionState.CONNECTED) {
                            add(
                                AssistantButton(
                                    ButtonAction.CHECK_CONNECTION,
                                    AssistantUtils.format(strings, "assistantCheckConnection"),
                                    ButtonIcon.NETWORK,
                                    null
                                )
                            )
                        }
                        val actionLabel = group.actionLabel?.takeIf { it.isNotEmpty() }
                        // A label without a usable URL, or a URL without a label, drops the
                        // button.
                        val actionUrl = AssistantUtils.cleanUrl(group.actionUrl)
                        if (actionLabel != null && actionUrl != null) {
                            add(AssistantButton(ButtonAction.OPEN_PAGE, actionLabel, ButtonIcon.OPEN, actionUrl))
                        }
                        val noticeLabel = group.noticeButtonText?.takeIf { it.isNotEmpty() }
                        val noticeUrl = AssistantUtils.cleanUrl(group.noticeButtonUrl)
                        if (noticeLabel != null && noticeUrl != null) {
                            add(AssistantButton(ButtonAction.OPEN_PAGE, noticeLabel, ButtonIcon.OPEN, noticeUrl))
                        }
                        AssistantUtils.cleanUrl(group.renewUrl)?.let { renew ->
                            val lower = renew.lowercase(Locale.ROOT)
                            val telegram = lower.startsWith("tg:") || lower.contains("t.me/")
                            // The renew button uses the botOrSite text when it exists, and the
                            // renew text otherwise.
                            val label = strings["botOrSite"] ?: AssistantUtils.format(strings, "assistantRenew")
                            val icon = if (!telegram) ButtonIcon.CARD else ButtonIcon.TELEGRAM
                            add(AssistantButton(ButtonAction.RENEW, label, icon, renew))
                        }
                        AssistantUtils.cleanUrl(group.supportUrl)?.let { support ->
                            add(
                                AssistantButton(
                                    ButtonAction.SUPPORT,
                                    AssistantUtils.format(strings, "assistantSupport"),
                                    ButtonIcon.SUPPORT,
                                    support
                                )
                            )
                        }
                        group.shareUrl?.let { share ->
                            add(
                                AssistantButton(
                                    ButtonAction.SHARE,
                                    AssistantUtils.format(strings, "assistantShare"),
                                    ButtonIcon.QR,
                                    share
                                )
                            )
                        }
                        add(
                            AssistantButton(
                                ButtonAction.REFRESH,
                                AssistantUtils.format(strings, "assistantRefresh"),
                                ButtonIcon.REFRESH,
                                id
                            )
                        )
                    }
                } else {
                    // With no subscription group, the only options are adding one by QR or from
                    // the clipboard. Both have English fallbacks.
                    listOf(
                        AssistantButton(ButtonAction.SCAN_QR, strings["scanQr"] ?: "Scan QR", ButtonIcon.SCAN, null),
                        AssistantButton(ButtonAction.PASTE, strings["fromClipboard"] ?: "Paste", ButtonIcon.PASTE, null)
                    )
                }

                // One choice per subscription in sorted order, with the currently chosen group
                // checked.
                ContentPreset.PICK_SUBSCRIPTION -> currentInputs.sortedSubscriptions().map { sub ->
                    val icon = if (sub.id == group?.id) ButtonIcon.CHECKED else ButtonIcon.UNCHECKED
                    AssistantButton(ButtonAction.CHOOSE, sub.name, icon, sub.id)
                }

                is SearchingState -> emptyList()
                is FoundServer -> if (phase == ConnectionState.DISCONNECTED) {
                    listOf(
                        AssistantButton(
                            ButtonAction.CONNECT,
                            AssistantUtils.format(strings, "assistantConnect"),
                            ButtonIcon.POWER,
                            null
                        )
                    )
                } else {
                    emptyList()
                }

                is NothingState -> buildList {
                    val id = currentStep.subscriptionId
                    add(
                        AssistantButton(
                            ButtonAction.REFRESH,
                            AssistantUtils.format(strings, "assistantRefresh"),
                            ButtonIcon.REFRESH,
                            id
                        )
                    )
                    // Support is added only for a non-empty URL. Unlike the group buttons, it is
                    // not passed through cleanUrl.
                    currentInputs.subscriptions.firstOrNull { it.id == id }?.supportUrl
                        ?.takeIf { it.isNotEmpty() }
                        ?.let { support ->
                            add(
                                AssistantButton(
                                    ButtonAction.SUPPORT,
                                    AssistantUtils.format(strings, "assistantSupport"),
                                    ButtonIcon.SUPPORT,
                                    support
                                )
                            )
                        }
                }

                is CannotCheckState -> currentInputs.sortedSubscriptions()
                    .firstOrNull { it.id == currentStep.subscriptionId }
                    ?.let { item ->
                        listOf(
                            AssistantButton(
                                ButtonAction.FIND_SERVER,
                                AssistantUtils.format(strings, "assistantFindServer"),
                                ButtonIcon.RETRY_FIND,
                                item.id
                            )
                        )
                    } ?: emptyList()

                is ShareUrl -> emptyList()
                else -> throw NoWhenBranchMatchedException()
            }
        }

        val currentStep = step
        // Busy while searching, or in idle content while a rescue is adding or refreshing. Every
        // other step counts as not busy.
        val busy = if (currentStep is SearchingState) {
            true
        } else if (currentStep == ContentPreset.IDLE) {
            val stage = rescue?.stage
            // The stages are compared by identity, which works because the RescueStep values here
            // are single objects.
            rescue != null && (stage === RescueStep.ADDING || stage === RescueStep.REFRESHING)
        } else {
            false
        }
        // Share info exists only on the ShareUrl step, and missing texts become empty strings.
        val share = (step as? ShareUrl)?.let { shareStep ->
            ShareContent(
                shareStep.url,
                strings["subscriptionQRHint"] ?: "",
                strings["subscriptionLink"] ?: "",
                strings["copySubscriptionLink"] ?: "",
                strings["subscriptionLinkCopied"] ?: ""
            )
        }
        val offerDismiss = trouble != null || rescue != null
        // An explicit intro text takes precedence over the stock intro, and neither is shown while
        // searching, suspended or disabled.
        val introText = if (enabled && !searching && !suspended) {
            intro ?: if (introShowing) AssistantStrings.translate(languageTag, "assistantIntro") else null
        } else {
            null
        }
        // Several fields carry values under other names: inputNeeded holds ready, acknowledged
        // holds showable, children holds the reminder text, healthy holds the reminder action,
        // doctor holds the buttons, howOn holds busy, and permissionSubline holds the intro text.
        state = AssistantState(
            shown = enabled,
            searching = searching,
            inputNeeded = ready,
            anchor = anchor,
            attention = attention,
            acknowledged = showable,
            subline = subline,
            reminder = offer,
            children = reminderText,
            healthy = reminderAction,
            title = title,
            open = open,
            back = back,
            done = done,
            hasHint = hasHint,
            hint = hintText,
            switchGroup = providerSwitch,
            doctor = buttons,
            howOn = busy,
            share = share,
            offerDismiss = offerDismiss,
            permissionSubline = introText
        )
        // Listeners are copied first, so a listener may add or remove listeners during the call
        // without breaking the loop.
        listeners.toList().forEach { listener -> listener() }
    }

    /**
     * Preference keys for the persisted flags. Direct SharedPreferences writes in this class
     * prefix them with "flutter.", so the same values must be read back through the flutter
     * wrapper.
     */
    private companion object {
        const val KEY_ENABLED = "dodo.android.assistant.enabled.v1"
        const val KEY_HINT_SHOWN = "dodo.android.assistant.hint_shown.v1"
        const val KEY_ANCHOR = "dodo.android.assistant.anchor.v1"
        const val KEY_SEEN = "dodo.android.assistant.seen.v1"
        const val KEY_REMINDER_AT = "dodo.android.assistant.reminder_at.v1"
        const val KEY_INTRO_DONE = "dodo.android.assistant.intro_shown.v1"
    }
}
