/*
 * The app's settings holder the notification analytics switch reads (settings/NotificationsScreenKt
 * notificationsSettingsPage), written from that caller: AppContainer.get(context).settings keeps the
 * notification analytics consent in the preferences (null until a choice is made) and tells its
 * change listeners of each new choice.
 */
package core

import android.content.Context
import app.storage.FlutterPrefs
import java.util.concurrent.CopyOnWriteArrayList

class AppContainer private constructor(val context: Context) {
    val settings = Settings(FlutterPrefs(context, 0))

    class Settings internal constructor(private val prefs: FlutterPrefs) {
        private val listeners = CopyOnWriteArrayList<() -> Unit>()

        fun notificationAnalyticsConsent(): Boolean? = prefs.getBool(CONSENT_KEY)

        fun updateNotificationAnalyticsConsent(consent: Boolean) {
            prefs.applyConfig { putBool(CONSENT_KEY, consent) }
            listeners.forEach { it() }
        }

        fun addChangeListener(listener: () -> Unit) {
            listeners.add(listener)
        }

        fun removeChangeListener(listener: () -> Unit) {
            listeners.remove(listener)
        }
    }

    companion object {
        const val CONSENT_KEY = "dodo.notifications.analytics_consent.v1"

        @Volatile
        private var instance: AppContainer? = null

        fun get(context: Context): AppContainer {
            val app = context.applicationContext
            return instance?.takeIf { it.context === app } ?: synchronized(this) {
                instance?.takeIf { it.context === app } ?: AppContainer(app).also { instance = it }
            }
        }
    }
}
