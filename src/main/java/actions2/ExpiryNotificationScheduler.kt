/*
 * Schedules the key-expiry reminders. Written from its callers (NotificationAlarmReceiver,
 * PendingFinisher, IntentHandlerTask, UrlActionTask, ProviderPushHandler, PermissionTask,
 * MainActivityRunnable, MultiProvider, app.layout.ActionHandler) with only the members they call.
 * For each stored subscription (flutter.subscriptionDataList) whose user.expiresAt parses through
 * TimestampParser, one alarm is set for each of TimestampParser.PERIODS before the expiry and one
 * at the expiry itself; an alarm fires NotificationAlarmReceiver with the reminder's id, texts
 * (LocalizedStrings notifyKeyExpire*) and payload, which shows it on channel dodo_app_updates.
 * Reminder times already past are skipped. Ids are derived from the subscription id and the
 * period, so scheduling again replaces the same alarms and cancelForSubscription finds them.
 */
package actions2

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.dodo.dalnetro.MainActivity
import app.dodo.dalnetro.R
import app.dodo.dalnetro.notifications.NotificationAlarmReceiver
import app.dodo.dalnetro.settings.LanguageSettings
import app.storage.FlutterPrefs
import app.subscription.SubscriptionProfile
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import org.json.JSONObject

class ExpiryNotificationScheduler(context: Context) {

    val context: Context = context.applicationContext ?: context

    /** One subscription's expiry as the reminders need it. */
    data class Expiry(val subscriptionId: String, val name: String, val expiresAtMillis: Long)

    companion object {
        const val ACTION_EXPIRY_REMINDER = "app.dodo.dalnetro.notifications.EXPIRY_REMINDER"
        const val CHANNEL_REMINDERS = "dodo_app_updates"
        const val CHANNEL_PUSH = "dodo_remote_push"
        // Marks the payload of a reminder, so handleIntent knows the tap is its own.
        const val PAYLOAD_KIND = "expiry_reminder"

        @Volatile
        private var instance: ExpiryNotificationScheduler? = null

        /** One scheduler per application context. */
        @JvmStatic
        fun getInstance(context: Context): ExpiryNotificationScheduler {
            val app = context.applicationContext ?: context
            return instance?.takeIf { it.context === app } ?: synchronized(this) {
                instance?.takeIf { it.context === app } ?: ExpiryNotificationScheduler(app).also { instance = it }
            }
        }

        @JvmStatic
        fun reschedule(scheduler: ExpiryNotificationScheduler) {
            scheduler.scheduleAllExpiries()
        }

        @JvmStatic
        fun scheduleAllExpiries(scheduler: ExpiryNotificationScheduler) {
            scheduler.scheduleAllExpiries()
        }

        /** Period text ("3d", "6h") in milliseconds; null for any other form. */
        @JvmStatic
        fun periodMillis(period: String): Long? {
            val count = period.dropLast(1).toLongOrNull() ?: return null
            return when (period.lastOrNull()) {
                'd' -> count * 24L * 60L * 60L * 1000L
                'h' -> count * 60L * 60L * 1000L
                else -> null
            }
        }

        /** Stable notification and alarm id of one reminder. */
        @JvmStatic
        fun reminderId(subscriptionId: String, period: String): Int = "$subscriptionId|$period".hashCode()

        /**
         * Reads the stored subscriptions; entries without an id or a parsable, non-zero expiry
         * are left out. The name is the user name, else the service name, else "DoDo APP".
         */
        @JvmStatic
        fun loadExpiries(context: Context): List<Expiry> {
            val zone = ZoneId.systemDefault()
            return FlutterPrefs(context, 0).getSubscriptions().mapNotNull { sub ->
                val id = sub.optString("id").trim()
                val user = sub.optJSONObject("user")
                val raw = if (user == null || user.isNull("expiresAt")) "" else user.optString("expiresAt")
                val expiry = TimestampParser.parseDateTime(raw, zone) ?: return@mapNotNull null
                if (id.isEmpty()) return@mapNotNull null
                val username = if (user == null || user.isNull("username")) "" else user.optString("username")
                val service = if (sub.isNull("serviceName")) "" else sub.optString("serviceName")
                val name = username.ifBlank { service.ifBlank { "DoDo APP" } }
                Expiry(id, name, expiry.toEpochMillis())
            }
        }

        /**
         * The reminders of one expiry still ahead of now: one per period before it, then one at
         * the expiry. The body counts whole calendar days from the reminder's day to the expiry
         * day, as ProviderPushHandler's reminder does.
         */
        @JvmStatic
        fun planReminders(expiry: Expiry, now: Long, locale: String, zone: ZoneId): List<PlannedReminder> {
            val title = LocalizedStrings.localize(locale, "notifyKeyExpireTitle")
            val payload = JSONObject().put("kind", PAYLOAD_KIND).put("subscriptionId", expiry.subscriptionId).toString()
            val expDate = Instant.ofEpochMilli(expiry.expiresAtMillis).atZone(zone).toLocalDate()
            val periods = TimestampParser.PERIODS.mapNotNull { p -> periodMillis(p)?.let { p to it } } + ("0" to 0L)
            return periods.mapNotNull { (period, before) ->
                val at = expiry.expiresAtMillis - before
                if (at <= now) return@mapNotNull null
                val days = ChronoUnit.DAYS.between(Instant.ofEpochMilli(at).atZone(zone).toLocalDate(), expDate)
                val body = when {
                    before == 0L -> LocalizedStrings.localize(locale, "notifyKeyExpiredBody").replace("@name", expiry.name)
                    days <= 0L -> LocalizedStrings.localize(locale, "notifyKeyExpireTodayBody").replace("@name", expiry.name)
                    else -> LocalizedStrings.localize(locale, "notifyKeyExpireDaysBody").replace("@name", expiry.name).replace("@days", days.toString())
                }
                PlannedReminder(reminderId(expiry.subscriptionId, period), at, title, body, payload, "dodo.expiry.${expiry.subscriptionId}.$period")
            }
        }
    }

    private val notificationManager: NotificationManager
        get() = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    private val alarmManager: AlarmManager
        get() = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    /** Creates the reminder and push channels (API 26+); creating an existing one changes nothing. */
    fun ensureChannel() {
        if (Build.VERSION.SDK_INT < 26) return
        val locale = currentLocale()
        notificationManager.createNotificationChannel(
            NotificationChannel(CHANNEL_REMINDERS, LocalizedStrings.localize(locale, "notifyKeyExpireTitle"), NotificationManager.IMPORTANCE_DEFAULT),
        )
        notificationManager.createNotificationChannel(
            NotificationChannel(CHANNEL_PUSH, LocaleStrings.localize("notifications_title", locale), NotificationManager.IMPORTANCE_DEFAULT),
        )
    }

    /** Notifications are on for the app and, from API 33, the POST_NOTIFICATIONS permission is granted. */
    fun isNotificationPermitted(): Boolean {
        if (Build.VERSION.SDK_INT >= 33 &&
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            return false
        }
        return NotificationManagerCompat.from(context).areNotificationsEnabled()
    }

    /** Sets the reminders of every stored subscription. */
    fun scheduleAllExpiries(now: Long = System.currentTimeMillis()) {
        ensureChannel()
        for (expiry in loadExpiries(context)) {
            schedule(expiry, now)
        }
    }

    /** Sets the reminders of one subscription just stored (ProviderPushHandler's refresh). */
    fun scheduleExpiryNotifications(profile: SubscriptionProfile, now: Long) {
        val expiry = TimestampParser.parseDateTime(profile.user.expiresAt, ZoneId.systemDefault()) ?: return
        val name = profile.user.username.ifBlank { profile.serviceName?.ifBlank { null } ?: "DoDo APP" }
        schedule(Expiry(profile.id, name, expiry.toEpochMillis()), now)
    }

    private fun schedule(expiry: Expiry, now: Long) {
        cancelForSubscription(expiry.subscriptionId)
        for (reminder in planReminders(expiry, now, currentLocale(), ZoneId.systemDefault())) {
            val intent = Intent(context, NotificationAlarmReceiver::class.java)
                .setAction(ACTION_EXPIRY_REMINDER)
                .putExtra("notificationId", reminder.id)
                .putExtra("title", reminder.title)
                .putExtra("body", reminder.body)
                .putExtra("tag", reminder.inboxId)
                .putExtra("payload", reminder.payload)
            val pending = PendingIntent.getBroadcast(
                context, reminder.id, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, reminder.triggerAtMillis, pending)
        }
    }

    /** Cancels the alarms and removes the shown reminders of one subscription. */
    fun cancelForSubscription(subscriptionId: String) {
        for (period in TimestampParser.PERIODS + "0") {
            val id = reminderId(subscriptionId, period)
            val intent = Intent(context, NotificationAlarmReceiver::class.java).setAction(ACTION_EXPIRY_REMINDER)
            val pending = PendingIntent.getBroadcast(
                context, id, intent, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE,
            )
            if (pending != null) {
                alarmManager.cancel(pending)
                pending.cancel()
            }
            notificationManager.cancel(id)
        }
    }

    /**
     * Posts one notification; tapping it opens MainActivity with the payload and id as extras.
     * Nothing is posted while notifications are not permitted. An attachment file, when given,
     * becomes the large icon; imageUrl (the reminder's tag) is not loaded.
     */
    fun showNotification(
        id: Int,
        channelId: String,
        title: String,
        body: String,
        imageUrl: String?,
        payloadJson: String,
        attachmentFilePath: String?,
    ) {
        if (!isNotificationPermitted()) return
        val open = Intent(context, MainActivity::class.java)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra("notificationId", id)
            .putExtra("payload", payloadJson)
        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_stat_notify_253)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setContentIntent(
                PendingIntent.getActivity(context, id, open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE),
            )
        if (attachmentFilePath != null) {
            BitmapFactory.decodeFile(attachmentFilePath)?.let { builder.setLargeIcon(it) }
        }
        notificationManager.notify(id, builder.build())
    }

    /** A notification with a string id (provider reminders, moved-subscription notices). */
    fun showInboxNotification(id: String, title: String, body: String) {
        ensureChannel()
        showNotification(id.hashCode(), CHANNEL_PUSH, title, body, null, JSONObject().put("inboxId", id).toString(), null)
    }

    /**
     * Takes the launch intent of a tapped reminder: its notification is removed and true is
     * returned. Any other intent gives false, for the next handler.
     */
    fun handleIntent(intent: Intent?): Boolean {
        val payload = intent?.getStringExtra("payload") ?: return false
        val json = runCatching { JSONObject(payload) }.getOrNull() ?: return false
        if (json.optString("kind") != PAYLOAD_KIND) return false
        notificationManager.cancel(intent.getIntExtra("notificationId", 0))
        return true
    }

    private fun currentLocale(): String =
        runCatching { LanguageSettings.getCurrentOption(context).languageCode }.getOrDefault("en")
}
