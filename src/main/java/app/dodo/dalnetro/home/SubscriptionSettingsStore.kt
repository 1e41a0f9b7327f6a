/*
 * What the key settings sheet changes in the stored subscriptions (FlutterSharedPreferences, the
 * keys the home state is read from): the pinned ids, a subscription's name (user.username of its
 * stored entry) and server order (dodo.android.server_order.v1, read by ServerOrderReader), and
 * deleting a subscription with what belongs to it, as SubscriptionLambda kind 1 writes it (its
 * traffic notice flag, its auto-select entry, its pin, its entry of subscriptionDataList).
 */
package app.dodo.dalnetro.home

import actions.ServerOrderReader
import android.content.Context
import app.storage.FlutterPrefs
import app.subscription.JsonValue
import org.json.JSONObject

internal object SubscriptionSettingsStore {

    @JvmStatic
    fun setPinned(context: Context, id: String, pinned: Boolean) {
        val prefs = FlutterPrefs(context, 0)
        val ids = prefs.getStringList("pinned_subscription_ids").orEmpty().filter { it != id }
        prefs.applyConfig { putStringList("pinned_subscription_ids", if (pinned) ids + id else ids) }
    }

    /** Stores the name and the server order of subscription id; a blank name keeps the stored one. */
    @JvmStatic
    fun save(context: Context, id: String, name: String, order: JsonValue) {
        val prefs = FlutterPrefs(context, 0)
        val orders = ServerOrderReader(prefs).getServerOrder().toMutableMap()
        orders[id] = order
        val ordersJson = JSONObject().apply { orders.forEach { (key, value) -> put(key, value.value) } }.toString()
        val list = prefs.getStringList("subscriptionDataList").orEmpty().map { raw ->
            val json = runCatching { JSONObject(raw) }.getOrNull()
            if (json == null || json.optString("id") != id || name.isBlank()) {
                raw
            } else {
                val user = json.optJSONObject("user") ?: JSONObject().also { json.put("user", it) }
                user.put("username", name.trim())
                json.toString()
            }
        }
        prefs.applyConfig {
            putString("dodo.android.server_order.v1", ordersJson)
            putStringList("subscriptionDataList", list)
        }
    }

    @JvmStatic
    fun delete(context: Context, id: String) {
        val prefs = FlutterPrefs(context, 0)
        val autoSelectIds = prefs.getStringList("always_auto_select_best_server_sub_ids").orEmpty().filter { it != id }
        val pinnedIds = prefs.getStringList("pinned_subscription_ids").orEmpty().filter { it != id }
        val list = prefs.getStringList("subscriptionDataList").orEmpty()
            .filter { raw -> runCatching { JSONObject(raw).optString("id") }.getOrNull() != id }
        prefs.applyConfig {
            remove("traffic_notified_$id")
            putStringList("always_auto_select_best_server_sub_ids", autoSelectIds)
            remove("always_auto_select_best_server")
            putStringList("pinned_subscription_ids", pinnedIds)
            putStringList("subscriptionDataList", list)
        }
    }
}
