/*
 * Keeps push-notification opt-in, permission status, the message inbox and provider topic
 * subscriptions in step with the push client and local notifier. ensureInitialized lazily loads
 * the stored flags and hooks into the notifier; other paths depend on that state. isAuthorized
 * combines opt-in with the status string, and setPermissionState applies the result to the push
 * client. Incoming pushes arrive through handleIntent (launch intents) and handleMessage
 * (delivered data); both update the repository, replace the listeners snapshot and then call
 * notifyListeners. The wanted topic set lives in listener, and syncTopics diffs it against the
 * persisted set, with the timeoutMillis lock guarding the shared topic state.
 */
package actions2

import android.content.Intent
import app.commands.ProviderCommandHandler
import app.events.RefreshListener
import app.layout.DataParsers
import app.layout.InboxMessage
import app.layout.NotificationInbox
import app.layout.TopicUtils
import app.network.PhoneNetworkMonitor
import app.storage.FlutterPrefs
import app.text.StringHelpers
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray

internal class RemoteNotificationManager(
    val value: FlutterPrefs,
    val repository: NotificationInbox,
    val services: LocalNotifier,
    pushClient: PushMessagingApi,
) {
    /**
     * Set only inside ensureInitialized under the lock; handleMessage applies a foreground message
     * to the live inbox only after this is true.
     */
    @Volatile
    var initialized = false

    @Volatile
    var promptSeen = false

    @Volatile
    var isEnabled = false

    @Volatile
    var paused = false

    @Volatile
    var commandHandler: ProviderCommandHandler? = null

    @Volatile
    var refreshListener: RefreshListener? = null

    @Volatile
    var providerBridge: ProviderBridge? = null
    /**
     * Wanted provider topic set; while null, syncTopics does nothing.
     */
    var listener: Set<String>? = null

    @Volatile
    var pushClient: PushMessagingApi = pushClient
    /**
     * Clock read when a push is turned into an inbox item.
     */
    val delegate: () -> Long = { System.currentTimeMillis() }
    /**
     * Copy-on-write, so callbacks can be added or removed while notifyListeners iterates.
     */
    val changeListeners = CopyOnWriteArrayList<() -> Any?>()

    /**
     * Lock guarding initialization, listener, the in-flight set and every rewrite of the persisted
     * topic list.
     */
    val timeoutMillis = Any()

    /**
     * Inbox snapshot, always replaced as a whole list, never changed in place.
     */
    @Volatile
    var listeners: List<InboxMessage> = emptyList()

    /**
     * "notDetermined" until the first ensureInitialized; this class then only assigns "authorized"
     * or "denied".
     */
    @Volatile
    var timeoutMs = "notDetermined"
    /**
     * Topics whose subscribe or unsubscribe call is currently running.
     */
    val timeout = HashSet<String>()

    companion object {
        @Volatile
        var instance: RemoteNotificationManager? = null
        val pushSync = PushSyncManager()

        // The process's manager, as the inbox screen and ConnectTask ask for it
        @JvmStatic
        fun getInstance(context: android.content.Context): RemoteNotificationManager = pushSync.getManager(context)
        // Only these launch-extra keys are copied into a command map; all other extras are
        // dropped.
        val elapsedTime = listOf(
            "kind",
            "command",
            "providerId",
            "messageId",
            "importUrl",
            "providerName"
        )
        // Runs submitted work one task at a time, in order, on a single thread.
        val executor: ExecutorService = Executors.newSingleThreadExecutor { Thread(it, "dodo-push") }

        // Returns the trimmed user id only when the client is enabled and the manager is
        // authorized. For example, " abc " gives "abc", while "  ", a throw or null gives null.
        @JvmStatic
        fun getTokenIfAllowed(manager: RemoteNotificationManager): String? {
            val available = manager.pushClient.isAutoInitEnabled
            var token: String? = null
            if (available && manager.isAuthorized()) {
                val raw = runCatching { manager.pushClient.getToken() }.getOrNull()
                if (raw != null) {
                    val trimmed = raw.trim()
                    if (trimmed.length > 0) {
                        token = trimmed
                    }
                }
            }
            return token
        }
    }

    /**
     * Mirrors authorization onto the client. Teardown runs only when the user is still opted in
     * but the status is "denied", that is, when system permission was withdrawn. Each step is
     * wrapped on its own so one failure does not skip the rest.
     */
    fun setPermissionState() {
        val authorized = isAuthorized()
        runCatching { pushClient.setAutoInitEnabled(authorized) }
        if (authorized) {
            runCatching { pushClient.getToken() }
            runCatching { pushClient.subscribeToTopic("android_all") }
        } else if (isEnabled && timeoutMs == "denied") {
            runCatching { pushClient.unsubscribeFromTopic("android_all") }
            dropTopics()
            val bridge = providerBridge
            if (bridge != null) {
                runCatching { bridge.dispatch(InboxChangeListener(this, 1)) }
            }
            runCatching { pushClient.deleteToken() }
        }
    }

    /**
     * Flags change in memory before the client is disabled, so isAuthorized is already false
     * during teardown. They are also persisted so a later ensureInitialized reads the opt-out.
     */
    fun optOut() {
        ensureInitialized()
        promptSeen = true
        isEnabled = false
        val edit = value.prefs.edit()
        edit.putBoolean("flutter.dodo.remote_notifications.prompt_seen.v1", true)
        edit.putBoolean("flutter.dodo.remote_notifications.opt_in.v1", false)
        edit.apply()
        runCatching { pushClient.setAutoInitEnabled(false) }
        runCatching { pushClient.unsubscribeFromTopic("android_all") }
        dropTopics()
        val bridge = providerBridge
        if (bridge != null) {
            runCatching { bridge.dispatch(InboxChangeListener(this, 1)) }
        }
        runCatching { pushClient.deleteToken() }
        runCatching { LocalNotifier.clearScheduled(services) }
        notifyListeners()
    }

    // The inbox screen's members (settings/NotificationsScreenKt, where this manager is its
    // NotificationRepository): its change listeners, the stored inbox, whether pushes are on (the
    // opt-in with the system's permission read now), the unread count, and marking items read.
    fun addListener(listener: () -> Any?) {
        changeListeners.add(listener)
    }

    fun removeListener(listener: () -> Any?) {
        changeListeners.remove(listener)
    }

    val cachedNotificationItems: List<InboxMessage>
        get() {
            ensureInitialized()
            return listeners
        }

    fun notificationsEnabled(): Boolean {
        ensureInitialized()
        return isEnabled && services.areNotificationsEnabled()
    }

    fun unreadNotificationCount(): Int = fetchRemoteBatteryData()

    fun markNotificationRead(item: InboxMessage) = recordMessage(item.id)

    fun markAllNotificationsRead() {
        listeners = repository.updateInbox { list -> list.map { it.copy(isRead = true) } }
        notifyListeners()
    }

    // Off is the opt-out; on stores the opt-in as the permission prompt's accept does
    // (MainActivityRunnable kind 6) and applies it to the push client.
    fun updateNotificationsEnabled(enabled: Boolean) {
        if (!enabled) {
            optOut()
            return
        }
        ensureInitialized()
        promptSeen = true
        isEnabled = true
        value.prefs.edit().putBoolean("flutter.dodo.remote_notifications.prompt_seen.v1", true)
            .putBoolean("flutter.dodo.remote_notifications.opt_in.v1", true).apply()
        setPermissionState()
        notifyListeners()
    }

    fun isAuthorized(): Boolean {
        return isEnabled && (timeoutMs == "authorized" || timeoutMs == "provisional")
    }

    /**
     * Counts unread items in the cached snapshot without reloading; for example, three items with
     * one read gives 2.
     */
    fun fetchRemoteBatteryData(): Int {
        return listeners.count { !it.isRead }
    }

    /**
     * Only messages carrying a message id are handled, and only when opted in, either in memory or
     * in stored prefs before initialization. The message is then marked in the inbox through
     * recordMessage.
     */
    fun handleIntent(intent: Intent?) {
        if (intent == null) return
        val extras = intent.extras ?: return
        val messageId = extras.getString("google.message_id")
        if (messageId != null && (isEnabled || value.getBool("dodo.remote_notifications.opt_in.v1") == true)) {
            syncInbox()
            listeners = repository.getNotifications()
            recordMessage(messageId)
            val launchExtras = intent.extras
            // Commands are not replayed when the app is reopened from the recents screen.
            if (launchExtras != null && launchExtras.getString("kind") == "provider_command" &&
                (intent.flags and 0x100000) == 0
            ) {
                val pairs = elapsedTime.mapNotNull { key ->
                    val string = launchExtras.getString(key)
                    if (string != null) Pair(key, string) else null
                }
                val map = pairs.toMap().toMutableMap()
                val prefs = value
                val nonce = launchExtras.getString("app.dodo.dalnetro.offer-nonce")
                val stored = prefs.getString("dodo.provider-push.offer-nonce.v1")
                if (stored != null && nonce != null) {
                    val storedBytes = stored.toByteArray(Charsets.UTF_8)
                    val nonceBytes = nonce.toByteArray(Charsets.UTF_8)
                    // Only a command carrying the stored nonce is marked as trusted.
                    if (MessageDigest.isEqual(storedBytes, nonceBytes)) {
                        map["_dodoTrusted"] = "1"
                    }
                }
                // The return leaves handleIntent; a failing handler is swallowed.
                runCatching {
                    val handler = commandHandler
                    if (handler != null) {
                        handler.handle(map, true)
                        return
                    }
                }
            }
        }
    }

    /**
     * The flag is checked under the lock so concurrent callers initialize once. initialized is set
     * before setPermissionState and notifyListeners, so a callback that re-enters on this thread
     * (the monitor is reentrant) skips the body instead of running it again.
     */
    fun ensureInitialized() {
        synchronized(timeoutMillis) {
            if (!initialized) {
                listeners = repository.getNotifications()
                promptSeen = value.getBool("dodo.remote_notifications.prompt_seen.v1") == true
                isEnabled = value.getBool("dodo.remote_notifications.opt_in.v1") == true
                val tokenCallback = { id: String -> recordMessage(id) }
                val notifier = services
                notifier.tokenListener = tokenCallback
                val pending = notifier.pendingToken
                // A token that arrived before the hook is set is delivered once, and cleared first
                // so it is not delivered twice.
                if (pending != null) {
                    notifier.pendingToken = null
                    tokenCallback.invoke(pending)
                }
                services.permissionListener = InboxChangeListener(this, 0)
                syncInbox()
                listeners = repository.getNotifications()
                timeoutMs = if (services.areNotificationsEnabled()) "authorized" else "denied"
                initialized = true
                setPermissionState()
                notifyListeners()
            }
        }
    }

    /**
     * Clears the wanted set and the persisted list under the lock. It then unsubscribes every
     * previously saved topic outside the lock, so slow network calls do not block it. The second
     * half of diff is the unsubscribe list, as the destructuring in syncTopics shows.
     */
    fun dropTopics() {
        val empty = emptySet<String>()
        val previous = synchronized(timeoutMillis) {
            listener = empty
            val saved = loadTopics()
            val edit = value.prefs.edit()
            edit.remove("flutter.dodo.provider-push.subscribed.v1")
            val topics = TopicUtils.filterTopics(empty)
            if (topics.isEmpty()) {
                edit.remove("flutter.dodo.provider-push.topics.v2")
            } else {
                // Stored as the fixed prefix followed by a sorted JSON array, so equal sets always
                // serialize the same way.
                edit.putString(
                    "flutter.dodo.provider-push.topics.v2",
                    "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu!" + JSONArray(topics.sorted())
                )
            }
            edit.apply()
            saved
        }
        for (topic in TopicUtils.diffTopics(empty, previous).second) {
            runCatching { pushClient.unsubscribeFromTopic(topic) }
        }
    }

    /**
     * Blank ids are ignored. A failed update leaves the snapshot unchanged and no listeners are
     * notified.
     */
    fun recordMessage(id: String) {
        val normalized = StringHelpers.normalizeId(id)
        if (normalized.length != 0) {
            try {
                val inbox = repository
                // Every message with this id, duplicates included, becomes read (SubscriptionFilter
                // kind 0); the others stay the same instances.
                listeners = inbox.updateInbox { list -> list.map { if (it.id == normalized) it.copy(isRead = true) else it } }
                notifyListeners()
            } catch (ex: Throwable) {
            }
        }
    }

    /**
     * A throwing callback does not stop the later ones.
     */
    fun notifyListeners() {
        for (callback in changeListeners) {
            runCatching { callback() }
        }
    }

    /**
     * Only when authorized. It rewrites the persisted list from an empty set and, if no wanted set
     * exists, adopts the previously saved one. For example, saved {a, b} with listener null makes
     * listener {a, b}, so syncTopics issues subscribes for them again.
     */
    fun refreshSubscriptions() {
        if (isAuthorized()) {
            runCatching { pushClient.subscribeToTopic("android_all") }
            synchronized(timeoutMillis) {
                val saved = loadTopics()
                val empty = emptySet<String>()
                val edit = value.prefs.edit()
                edit.remove("flutter.dodo.provider-push.subscribed.v1")
                val topics = TopicUtils.filterTopics(empty)
                if (topics.isEmpty()) {
                    edit.remove("flutter.dodo.provider-push.topics.v2")
                } else {
                    edit.putString(
                        "flutter.dodo.provider-push.topics.v2",
                        "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu!" + JSONArray(topics.sorted())
                    )
                }
                edit.apply()
                if (listener == null) {
                    listener = saved
                }
            }
            syncTopics()
            runCatching { refreshListener?.onRefresh() }
        }
    }

    /**
     * message is a PhoneNetworkMonitor built by its map constructor. Commands other than
     * add_subscription go to the command handler; in the foreground after initialization, the live
     * inbox is updated; otherwise the item is stored and shown. registered suppresses both command
     * handling and the background display.
     */
    fun handleMessage(message: PhoneNetworkMonitor, foreground: Boolean) {
        @Suppress("UNCHECKED_CAST")
        val data = message.delegate as HashMap<String, String>
        if (data["kind"] == "provider_command" && data["command"] != "add_subscription" && !message.registered) {
            if (value.getBool("dodo.remote_notifications.opt_in.v1") == true) {
                try {
                    val handler = commandHandler
                    if (handler != null) {
                        handler.handle(data, false)
                        return
                    }
                } catch (ex: Throwable) {
                    return
                }
            }
        } else if (foreground && initialized) {
            // A disabled state or an unparsable message falls through and does nothing.
            if (isEnabled) {
                val item = PushSyncManager.toInboxMessage(message, delegate())
                if (item != null) {
                    val inbox = repository
                    listeners = inbox.updateInbox { list -> DataParsers.mergeMessages(list, item) }
                    if (isAuthorized()) {
                        // Provider commands are shown with their data map so the notification
                        // carries the command.
                        if (data["kind"] == "provider_command") {
                            runCatching { services.showCommand(item.id, item.title, item.body, data) }
                        } else {
                            runCatching {
                                services.show(item.id, item.title, item.body)
                            }
                        }
                    }
                    notifyListeners()
                    return
                }
            }
        } else {
            try {
                if (value.getBool("dodo.remote_notifications.opt_in.v1") == true) {
                    val item = PushSyncManager.toInboxMessage(message, delegate())
                    if (item != null) {
                        repository.savePending(item)
                        if (!message.registered) {
                            services.show(item.id, item.title, item.body)
                        }
                    }
                }
            } catch (ex: Throwable) {
            }
        }
    }

    /**
     * First, under the lock, it computes the changes and reserves each topic in timeout. Next, it
     * makes the network calls outside the lock, removals first. Last, it releases each topic and
     * persists only successes. For example, wanted {a, b} and saved {b, c} unsubscribes c and
     * subscribes a, leaving {a, b} saved. A failed change stays unsaved, so the next call retries
     * it.
     */
    fun syncTopics() {
        if (pushClient.isAutoInitEnabled) {
            val pending = synchronized(timeoutMillis) {
                // Returns from syncTopics itself when no wanted set exists.
                val topics = listener ?: return
                val (toSubscribe, toUnsubscribe) = TopicUtils.diffTopics(topics, loadTopics())
                val removals = toUnsubscribe.map { Pair(it, false) }
                val additions = toSubscribe.map { Pair(it, true) }
                val changes = removals + additions
                val started = ArrayList<Pair<String, Boolean>>()
                for (change in changes) {
                    // Skip topics whose subscription change is already running.
                    if (timeout.add(change.first)) {
                        started.add(change)
                    }
                }
                started
            }
            for (change in pending) {
                val (topic, subscribe) = change
                val failed = runCatching {
                    if (subscribe) {
                        pushClient.subscribeToTopic(topic)
                    } else {
                        pushClient.unsubscribeFromTopic(topic)
                    }
                }.isFailure
                synchronized(timeoutMillis) {
                    timeout.remove(topic)
                    if (!failed) {
                        val current = loadTopics()
                        val updated = if (subscribe) current + topic else current - topic
                        val edit = value.prefs.edit()
                        edit.remove("flutter.dodo.provider-push.subscribed.v1")
                        val topics = TopicUtils.filterTopics(updated)
                        if (topics.isEmpty()) {
                            edit.remove("flutter.dodo.provider-push.topics.v2")
                        } else {
                            edit.putString(
                                "flutter.dodo.provider-push.topics.v2",
                                "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu!" + JSONArray(topics.sorted())
                            )
                        }
                        edit.apply()
                    }
                }
            }
        }
    }

    /**
     * Aligns the stored inbox with the notifications currently shown; errors are ignored.
     */
    fun syncInbox() {
        runCatching { repository.importNotifications(services.activeNotifications(), isEnabled) }
    }

    /**
     * Listeners are notified only on a change. It counts as unchanged only when the status is the
     * same, the sizes match and every item serializes the same by index. For example, the same two
     * items with one newly read gives different strings, so listeners are notified.
     */
    fun filterTopics() {
        ensureInitialized()
        syncInbox()
        val list = repository.getNotifications()
        val status = if (services.areNotificationsEnabled()) "authorized" else "denied"
        var changed = true
        if (status == timeoutMs) {
            val current = listeners
            if (current.size == list.size) {
                changed = (0..current.size - 1).any { index ->
                    val before = StringBuilder()
                    StringHelpers.appendMap(before, current[index].toMap())
                    val after = StringBuilder()
                    StringHelpers.appendMap(after, list[index].toMap())
                    before.toString() != after.toString()
                }
            }
        }
        // setPermissionState runs on every refresh, so a flip to "denied" triggers the teardown.
        timeoutMs = status
        listeners = list
        setPermissionState()
        if (changed) {
            notifyListeners()
        }
    }

    /**
     * The v2 list wins when present. Otherwise the legacy ids are deduplicated, filtered to valid
     * ones, sorted, capped at 16 and prefixed; for example, ["b", "a", "a"] gives
     * {"dodo-provider-a", "dodo-provider-b"}.
     */
    fun loadTopics(): Set<String> {
        val prefs = value
        val stored = prefs.getStringList("dodo.provider-push.topics.v2")
        if (stored != null) {
            return TopicUtils.filterTopics(stored.toSet())
        }
        // Older installs kept a plain list of provider ids.
        val legacy = prefs.getStringList("dodo.provider-push.subscribed.v1")
        val validIds = (legacy ?: emptyList()).toSet().filter { TopicUtils.isValidId(it) }
        val providerIds = validIds.sorted().take(16).toSet()
        val topics = providerIds.mapNotNull { providerId ->
            if (TopicUtils.isValidId(providerId)) "dodo-provider-".plus(providerId) else null
        }
        return topics.toSet()
    }
}
