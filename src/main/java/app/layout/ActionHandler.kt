/*
 * Packs several unrelated callbacks into one three-argument function, with kind choosing the
 * branch and target supplying what it works on. Kind 0 rejects one given id, kind 1 announces a
 * moved subscription at most once, kind 2 forwards a failure, and the remaining kinds act on r3
 * objects.
 */
package app.layout

import actions.SwitchFunction2
import actions2.ExpiryNotificationScheduler
import android.content.Context
import app.dodo.dalnetro.settings.LanguageSettings
import app.storage.FlutterPrefs
import app.storage.PrefsEditor
import app.subscription.Strings
import app.subscription.SubscriptionProfiles

class ActionHandler(
  private val kind: Int,
  private val target: Any?,
) : (Any?, Any?, Any?) -> Any? {

  /**
   * This constructor always selects kind 3 with the given object as target.
   */
  constructor(mutex: r3.c_2, owner: r3.b_2) : this(3, mutex)

  override fun invoke(a: Any?, b: Any?, c: Any?): Any? {
    when (kind) {
      0 -> {
        val id = a as String
        b as String
        c as String
        return id != (target as String)
      }
      1 -> {
        notifyMovedSubscription(target as Context, a as String, b as String, c as Long)
        return Unit
      }
      2 -> {
        (target as SwitchFunction2).onFailure(a as Throwable)
        return Unit
      }
      3 -> {
        val mutex = target as r3.c_2
        r3.c_2.g_2.set(mutex, null)
        mutex.f(null)
        return Unit
      }
      else -> {
        (target as r3.g).b()
        return Unit
      }
    }
  }
}

private fun notifyMovedSubscription(context: Context, id: String, host: String, movedAt: Long) {
	val app = context.applicationContext
	val prefs = FlutterPrefs(app, 0)
	// Hashing id, host and move time together gives one stable key per distinct move, so a
	// repeated report maps to the same key.
	val noticeId = SubscriptionProfiles.sha256Hex("$id\n$host\n$movedAt")
	// Remembers the last notices so each move is announced only once
	synchronized(SubscriptionProfiles.sentinel) {
		val noticeKey = "dodo.android.subscription_moves.notices.v1"
		val handled = prefs.getStringList(noticeKey) ?: emptyList()
		if (noticeId in handled) return
		val editor = prefs.prefs.edit()
		// Only the newest 64 keys are kept, so the list stays bounded; a move pushed out of that
		// window could be announced again.
		PrefsEditor(editor).putStringList(noticeKey, (handled + noticeId).takeLast(64))
		editor.apply()
	}
	// Falls back to English if the language setting cannot be read.
	val lang = runCatching { LanguageSettings.getCurrentOption(app).code }.getOrElse { "en" }
	ExpiryNotificationScheduler.getInstance(app).showInboxNotification(
		"subscription-moved:${noticeId.take(32)}",
		Strings.lookup("subscriptionMovedTitle", lang),
		Strings.lookup("subscriptionMovedBody", lang).replace("{host}", host),
	)
}
