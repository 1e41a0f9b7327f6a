/*
 * Runs one of three actions on a string, chosen by kind: clearing expiry state for a subscription,
 * opening a URI through a VIEW intent, or passing the text to HomeComponents' openUrl.
 */
package actions2

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import app.dodo.dalnetro.home.openUrl

class UrlActionTask(
    val context : Context,
    val text : String,
    val kind : Int,
) : () -> Any {
    /**
     * Takes the same fields with the first two arguments swapped.
     */
    constructor(text : String, context : Context, kind : Int) : this(context, text, kind)

    override fun invoke() : Any {
        when (kind) {
            0 -> {
                val h = ExpiryNotificationScheduler.Companion
                val f = this.context
                val e = h.getInstance(f)
                val g = this.text
                e.ensureChannel()
                // Cancels the scheduled notification for the subscription in text, then removes
                // its traffic flag; for text "abc" it removes "flutter.traffic_notified_abc" from
                // the Flutter preferences file.
                e.cancelForSubscription(g)
                val applicationContext = f.applicationContext
                val sharedPreferences = applicationContext.getSharedPreferences("FlutterSharedPreferences", 0)
                val editor = sharedPreferences.edit()
                val s = "traffic_notified_".plus(g)
                editor.remove("flutter.".plus(s))
                editor.apply()
                return Unit
            }
            1 -> {
                val f = this.context
                val g = this.text
                // A missing handler or a permission refusal is swallowed, so Unit is returned
                // whether or not anything opened.
                try {
                    val intent = Intent("android.intent.action.VIEW", Uri.parse(g))
                    intent.addFlags(268435456)
                    f.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                } catch (e: SecurityException) {
                }
                return Unit
            }
            2 -> {
                openUrl(this.context, this.text)
                return Unit
            }
            else -> {
                openUrl(this.context, this.text)
                return Unit
            }
        }
    }

}
