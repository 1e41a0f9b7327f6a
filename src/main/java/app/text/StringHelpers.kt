/*
 * Text helpers of the notification code, written from RemoteNotificationManager's calls:
 * normalizeId trims an id and cuts it to 512 characters (the inbox's id limit); appendMap writes a
 * map as JSON, so two inbox items can be compared by their text.
 */
package app.text

import app.subscription.SubscriptionProfiles

object StringHelpers {
    @JvmStatic
    fun normalizeId(id: String): String = id.trim().take(512)

    @JvmStatic
    fun appendMap(out: StringBuilder, map: Map<String, Any?>) {
        SubscriptionProfiles.appendJson(out, map)
    }
}
