/*
 * Keeps a notification inbox in preferences as one JSON list plus one pending entry per message.
 * savePending adds entries and trims them, loadInbox merges the list with the pending entries
 * without writing anything, and updateInbox writes that merged view back and deletes the pending
 * keys it used. Every change to storage happens under the shared LOCK. storage must be a
 * FlutterPrefs for these paths and a File for writeFileAtomically.
 */
package app.layout

import app.json.JsonParser
import app.storage.FlutterPrefs
import app.storage.PrefsEditor
import app.subscription.DateTimeUtil
import app.subscription.SubscriptionProfiles
import java.io.File

class NotificationInbox(val storage: Any) {
    fun loadInbox(): Pair<List<InboxMessage>, List<String>> {
        val prefs = storage as FlutterPrefs
        var baseMessages = listOf<InboxMessage>()
        val rawInbox = prefs.getString(KEY_INBOX_V1)
        if (rawInbox != null) {
            // A stored list over 524288 characters, a top level that is not a list, or any
            // exception leaves the base list empty, but pending entries are still merged in
            // afterwards.
            if (rawInbox.length <= 524288) {
                try {
                    val parser = JsonParser(rawInbox, 2)
                    parser.skipWhitespace()
                    val parsed = parser.readValue(0)
                    parser.skipWhitespace()
                    // Anything left after the top-level value makes the stored data invalid
                    if (parser.position != rawInbox.length) {
                        JsonParser.syntaxError()
                    }
                    if (parsed is List<*>) {
                        val seenIds = mutableSetOf<String>()
                        // Only the first 500 stored items are parsed, items that parseMessage
                        // rejects are dropped, and the first occurrence of each id wins, so ids a,
                        // b, a keep the first a.
                        val taken = parsed.take(500)
                        val messages = ArrayList<InboxMessage>()
                        for (item in taken) {
                            val message = DataParsers.parseMessage(item)
                            message?.let { messages.add(it) }
                        }
                        val deduplicated = ArrayList<InboxMessage>()
                        for (message in messages) {
                            if (seenIds.add(message.id)) {
                                deduplicated.add(message)
                            }
                        }
                        // Sorted newest first by receivedDate and capped at 100; messages with
                        // no receivedDate are placed last.
                        baseMessages = deduplicated.sortedWith(compareByDescending<InboxMessage> { it.receivedDate }).take(100)
                    }
                } catch (e: Exception) {
                }
            }
        }
        
        val allKeys = prefs.getKeys()
        val pendingKeys = mutableListOf<String>()
        for (key in allKeys) {
            if (key.startsWith(KEY_PENDING_PREFIX_V1)) {
                pendingKeys.add(key)
            }
        }
        
        // Pending keys are handled in lexicographic order, at most 200 of them, and the same keys
        // are returned so that updateInbox deletes them even when their entries were too long or
        // failed to parse.
        val sortedKeys = pendingKeys.sorted()
        val finalPendingKeys = sortedKeys.take(200)
        
        var currentMessages = baseMessages
        for (key in finalPendingKeys) {
            val rawMessage = prefs.getString(key)
            if (rawMessage != null && rawMessage.length <= 16384) {
                try {
                    val parser = JsonParser(rawMessage, 2)
                    parser.skipWhitespace()
                    val parsed = parser.readValue(0)
                    parser.skipWhitespace()
                    if (parser.position != rawMessage.length) {
                        JsonParser.syntaxError()
                    }
                    val parsedMessage = DataParsers.parseMessage(parsed)
                    if (parsedMessage != null) {
                        currentMessages = DataParsers.mergeMessages(currentMessages, parsedMessage)
                    }
                } catch (e: Exception) {
                }
            }
        }
        return Pair(currentMessages, sortedKeys.take(200))
    }

    fun savePending(message: InboxMessage) {
        synchronized(LOCK) {
            // The key comes from the hash of the id, so saving the same id again overwrites that
            // pending entry.
            val key = KEY_PENDING_PREFIX_V1 + SubscriptionProfiles.sha256Hex(message.id)
            val editor = (storage as FlutterPrefs).prefs.edit()
            val prefsEditor = PrefsEditor(editor)
            val json = StringBuilder()
            SubscriptionProfiles.appendJson(json, message.toMap())
            prefsEditor.putString(key, json.toString())
            editor.apply()
            
            val pendingKeys = (storage as FlutterPrefs).getKeys().filter { it.startsWith(KEY_PENDING_PREFIX_V1) }
            // Above 100 entries, keys are ordered by the id stored in each entry, or by the key
            // itself if the entry or id is missing, and everything after the first 100 is removed;
            // with 103 entries, the three with the greatest ids go.
            if (pendingKeys.size > 100) {
                val sortedKeys = pendingKeys.sortedWith(Comparator { a, b ->
                    val labelA = (storage as FlutterPrefs).getString(a)?.let { DataParsers.getString(DataParsers.asMap(runCatching { SubscriptionProfiles.parseJsonValue(it) }.getOrNull()), "id") } ?: a
                    val labelB = (storage as FlutterPrefs).getString(b)?.let { DataParsers.getString(DataParsers.asMap(runCatching { SubscriptionProfiles.parseJsonValue(it) }.getOrNull()), "id") } ?: b
                    labelA.compareTo(labelB)
                })
                val keysToRemove = sortedKeys.drop(100)
                val removeEditor = (storage as FlutterPrefs).prefs.edit()
                val removePrefsEditor = PrefsEditor(removeEditor)
                for (k in keysToRemove) {
                    removePrefsEditor.remove(k)
                }
                removeEditor.apply()
            }
        }
    }

    fun getNotifications(): List<InboxMessage> {
        // Pending entries stay in storage here, because nothing is written back until updateInbox
        // runs.
        return synchronized(LOCK) {
            loadInbox().first
        }
    }

    fun importNotifications(notifications: List<Map<String, Any?>>, prioritizeSystem: Boolean) {
        val messages = ArrayList<InboxMessage>()
        for (entry in notifications.take(100)) {
            // Only the first 100 entries are looked at, and an entry without a Long postTime is
            // skipped.
            val postTime = entry["postTime"] as? Long ?: continue
            val isRemote = entry["remote"] == true
            if (!prioritizeSystem && isRemote) continue
            
            val copy = LinkedHashMap(entry)
            copy["receivedAt"] = DateTimeUtil.fromEpochMillis(postTime).toIsoString()
            copy["timeSource"] = "android_post_time"
            val message = DataParsers.parseMessage(copy)
            // A message whose id starts with android-system: is kept only when its entry is not
            // marked remote.
            if (message != null && (!message.id.startsWith("android-system:") || entry["remote"] != true)) {
                messages.add(message)
            }
        }
        if (messages.isNotEmpty()) {
            // The transform ignores the loaded list, so the stored inbox becomes exactly these
            // messages and the pending keys are deleted; an empty import leaves storage untouched.
            updateInbox { messages }
        }
    }

    fun writeFileAtomically(content: String) {
        // The cast is outside runCatching, so a storage that is not a File throws, and failures
        // inside it are rethrown to the caller.
        val file = storage as File
        runCatching {
            val parent = file.parentFile
            if (parent != null) {
                parent.mkdirs()
            }
            val tmp = File(file.parentFile, "${file.name}.tmp")
            tmp.writeText(content, Charsets.UTF_8)
            // If the rename fails, the target is written directly and the temporary file is
            // deleted.
            if (!tmp.renameTo(file)) {
                file.writeText(content, Charsets.UTF_8)
                tmp.delete()
            }
        }.getOrThrow()
    }

    /**
     * Loading, transforming, the cap at 100 and the write all happen under LOCK, so savePending
     * cannot add a key between the read and the deletion; the inbox write and the key removals
     * share one edit.
     */
    fun updateInbox(transform: (List<InboxMessage>) -> List<InboxMessage>): List<InboxMessage> = synchronized(LOCK) {
        val (messages, keys) = loadInbox()
        val transformed = transform(messages).take(100)
        (storage as FlutterPrefs).applyConfig { val editor = this
            editor.putString(KEY_INBOX_V1, SubscriptionProfiles.encodeJsonLine(transformed.map { it.toMap() }))
            for (key in keys) {
                editor.remove(key)
            }
        }
        transformed
    }

    companion object {
        const val KEY_INBOX_V1 = "dodo.remote_notifications.inbox.v1"
        const val KEY_PENDING_PREFIX_V1 = "dodo.remote_notifications.pending.v1."
        /**
         * The lock is in the companion, so it serializes work across all instances.
         */
        @JvmField
        val LOCK = Any()

        /**
         * A missing key is read as an empty string; any exception, a message that parseMessage
         * rejects or a missing receivedDate returns 0.
         */
        @JvmStatic
        fun readTimestamp(inbox: NotificationInbox, key: String): Long {
            try {
                val raw = (inbox.storage as FlutterPrefs).getString(key) ?: ""
                val parser = JsonParser(raw, 2)
                parser.skipWhitespace()
                val parsed = parser.readValue(0)
                parser.skipWhitespace()
                if (parser.position != raw.length) {
                    JsonParser.syntaxError()
                }
                val message = DataParsers.parseMessage(parsed)
                if (message != null) {
                    return message.receivedDate?.micros ?: 0L
                }
            } catch (e: Exception) {
            }
            return 0L
        }
    }
}
