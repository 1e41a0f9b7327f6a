/*
 * Adapts a Context into a generic one-argument callback whose behaviour is fixed by the
 * constructor id. Each branch casts its argument to the type that branch expects, so passing the
 * wrong type for an id throws ClassCastException before any work is done. Branch 1 is the only
 * predicate and returns a Boolean about a status bar notification. The other branches hand their
 * argument on as a completion or trigger callback to VPN, network, geo data or work-queue helpers,
 * and then return Unit.
 */
package actions2

import android.app.Notification
import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import android.service.notification.StatusBarNotification

import app.dodo.dalnetro.geo.GeoDataUtil
import app.dodo.dalnetro.geo.NetworkAvailableCallback
import app.dodo.dalnetro.home.DelegatingAction
import app.dodo.dalnetro.settings.ActionCallback
import app.dodo.dalnetro.settings.LanguageSettings
import app.geo.install.ComposeUtils
import app.vpn.AlwaysOnStarter
import app.vpn.AlwaysOnSupport
import app.vpn.VpnToggle

// One class serves several callbacks; id selects which one this instance runs.
class ActionHandler(private val context: Context, private val id: Int) : (Any?) -> Any? {
  @Suppress("UNCHECKED_CAST")
  override fun invoke(p1: Any?): Any? {
    when (id) {
      0 -> {
        // The token is a function that is invoked only when the registrar state is enabled, and
        // its result is cast to String at that point.
        val token = p1 as () -> Any?
        val registrar = TokenRegistrars.forContext(context)
        val state = registrar.currentState()
        if (state?.enabled == true) {
          // If the language lookup fails, registration still goes ahead with a null language.
          val language = runCatching {
            LanguageSettings.getCurrentOption(context)
              .value
          }.getOrNull()
          // Any failure during registration is swallowed, including a token result that is not a
          // String.
          runCatching {
            registrar.register(emptyList(), token() as String, language)
          }
        }
      }
      1 -> {
        val statusBarNotification = p1 as StatusBarNotification
        val notification: Notification = statusBarNotification.notification
        // From API 26 on, only notifications on the app's update and push channels count.
        val isOwnChannel = !(Build.VERSION.SDK_INT >= 26 && !setOf("dodo_app_updates", "dodo_remote_push").contains(notification.channelId))
        val flag: Int = notification.flags
        // True only for notifications posted by this package on an accepted channel with neither
        // bit 2 nor bit 64 set in flags; for example, flags 18 contains 2, so the result is false.
        return statusBarNotification.packageName == context.packageName && isOwnChannel && (flag and 2) == 0 && (flag and 64) == 0
      }
      2 -> {
        VpnToggle.startVpn(context, p1 as (Any?) -> Unit)
      }
      3 -> {
        VpnToggle.reconcileVpnState(context, null, p1 as (Any?) -> Unit)
      }
      4 -> {
        VpnToggle.stopVpn(context, p1 as (Any?) -> Unit)
      }
      5 -> {
        // The starter runs on AlwaysOnSupport.EXECUTOR, not on the calling thread, and it receives
        // the application context.
        AlwaysOnSupport.EXECUTOR.execute(AlwaysOnStarter(p1 as (Any?) -> Unit, context.applicationContext))
      }
      6 -> {
        GeoDataUtil.updateSubscriptionGeo(context, p1 as String)
      }
      7 -> {
        // If the service is null, no callback is registered and the argument is never used.
        val connectivityManager = context.getSystemService(ConnectivityManager::class.java)
        if (connectivityManager != null) {
          connectivityManager.registerDefaultNetworkCallback(NetworkAvailableCallback(p1 as () -> Unit))
        }
      }
      8 -> {
        ComposeUtils.getInstance(context)
          .enqueue(DelegatingAction(p1 as () -> Unit, 2))
      }

      else -> {
        // Any id outside 0–8 stops the VPN, and the no-argument function is wrapped in
        // ActionCallback with 0.
        VpnToggle.stopVpn(context, ActionCallback(p1 as () -> Unit, 0))
      }
    }
    // Every branch except 1 reaches this point, so callers get Unit.
    return Unit
  }
}
