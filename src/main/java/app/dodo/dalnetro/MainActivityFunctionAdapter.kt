/*
 * Routes a single-argument call to one of many operations, chosen by a fixed integer, so one
 * adapter class can stand in for many bound callbacks. Each branch casts the receiver and the
 * argument to the types that branch needs, so a switchId paired with the wrong receiver fails with
 * a ClassCastException. Most branches forward to MainActivity helpers. Others save settings to
 * private shared preferences, update observable state on the activity and report the outcome with
 * toasts. Branches with side effects return Unit, while the sorting and resolving branches hand
 * back the callee's result.
 */
package app.dodo.dalnetro

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
// import app.dodo.dalnetro.geo.GeoReporter (kind 22's receiver: in no file of the tree)
import app.dodo.dalnetro.geo.HttpResponse
import app.dodo.dalnetro.home.AddServerMethod
import app.dodo.dalnetro.home.SubscriptionItem
import app.dodo.dalnetro.settings.LanguageOption
import app.dodo.dalnetro.settings.SettingsSection
import app.dodo.dalnetro.ui.ThemeColors
import app.directory.BackendDirectory
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlinx.coroutines.CancellableContinuation
import app.network.TunnelSettings
import org.json.JSONObject
import ping2.PingSettings
import app.network.TunnelSettings as AppUtils

/** Bound member reference; [switchId] selects which member of the receiver is invoked. */
class MainActivityFunctionAdapter(
    arity: Int,
    receiver: Any?,
    owner: Class<*>,
    name: String,
    signature: String,
    flags: Int,
    val switchId: Int,
) : FunctionReferenceImpl(arity, receiver, owner, name, signature, flags), (Any?) -> Any? {
    /**
     * switchId is read on every call, and any value outside 0 to 22 falls to the else branch,
     * which expects a nullable Throwable as its argument.
     */
    override fun invoke(value: Any?): Any? {
        when (switchId) {
            0 -> {
                // Returns whatever sortNodes yields, unlike the branches that return Unit.
                return MainActivity.sortNodes(receiver as MainActivity, value as SubscriptionItem)
            }
            1 -> {
                MainActivity.handleAddAction(receiver as MainActivity, value as AddServerMethod)
                return Unit
            }
            2 -> {
                return MainActivity.sortNodes(receiver as MainActivity, value as SubscriptionItem)
            }
            // Copies the string argument to the clipboard as plain-text clip data, then confirms
            // with a localized toast.
            3 -> {
                val text = value as String
                val activity = receiver as MainActivity
                val clipboard = activity.getSystemService(ClipboardManager::class.java)
                clipboard!!.setPrimaryClip(ClipData.newPlainText("DoDo", text))
                activity.showToast(activity.getString(R.string.copied_to_clipboard))
                return Unit
            }
            4 -> {
                MainActivity.handleAddAction(receiver as MainActivity, value as AddServerMethod)
                return Unit
            }
            5 -> {
                return MainActivity.sortNodes(receiver as MainActivity, value as SubscriptionItem)
            }
            6 -> {
                MainActivity.toggleCollapsed(receiver as MainActivity, value as SubscriptionItem)
                return Unit
            }
            7 -> {
                val settings = value as PingSettings
                val activity = receiver as MainActivity
                // runCatching captures any exception from save, so a failure reaches the user only
                // as a toast and never propagates to the caller.
                val result = kotlin.runCatching { activity.repository.save(settings) }
                result.onSuccess { saved ->
                    activity.pingSettingsState.value = saved
                    // Ping state and results change only after a successful save; a failed save
                    // leaves both as they were.
                    activity.pingResults.clear()
                    activity.showToast(activity.getString(R.string.ping_settings_saved))
                }
                result.exceptionOrNull()?.let {
                    activity.showToast(activity.getString(R.string.settings_save_failed))
                }
                return Unit
            }
            8 -> {
                (receiver as MainActivity).showToast(value as String)
                return Unit
            }
            9 -> {
                MainActivity.onSettingsAction(receiver as MainActivity, value as SettingsSection)
                return Unit
            }
            10 -> {
                (receiver as MainActivity).showToast(value as String)
                return Unit
            }
            11 -> {
                (receiver as MainActivity).showToast(value as String)
                return Unit
            }
            12 -> {
                MainActivity.changeLanguage(receiver as MainActivity, value as LanguageOption)
                return Unit
            }
            13 -> {
                val enabled = value as Boolean
                val activity = receiver as MainActivity
                val result = kotlin.runCatching {
                    // Writes under the prefixed key flutter.failover_enabled; apply() commits
                    // asynchronously, so success here means the edit was queued, not that it
                    // reached disk.
                    val prefs = activity.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                    val editor = prefs.edit()
                    editor.putBoolean("flutter." + "failover_enabled", enabled)
                    editor.apply()
                }
                result.onSuccess {
                    // The observable flag changes only when the edit succeeded, so a thrown
                    // exception leaves the state at its previous value.
                    activity.failoverEnabledState.value = enabled
                }
                result.exceptionOrNull()?.let {
                    activity.showToast(activity.getString(R.string.settings_save_failed))
                }
                return Unit
            }
            14 -> {
                val settings = value as TunnelSettings
                val activity = receiver as MainActivity
                val result = kotlin.runCatching {
                    val prefs = activity.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                    val mtu = settings.mtu
                    // A null MTU skips validation and is stored as JSON null. A non-null MTU that
                    // fails isValidMtu throws, which runCatching turns into the failure toast, and
                    // tunnelSettingsState stays unchanged.
                    if (mtu != null) {
                        if (!AppUtils.isValidMtu(mtu)) {
                            throw IllegalArgumentException("Invalid Android tunnel MTU")
                        }
                    }
                    val editor = prefs.edit()
                    // Encodes both fields as one JSON object; for example, a null MTU gives
                    // {"mtu":null,"ipPreference":…}, with the preference's jsonValue in the second
                    // field.
                    val encoded: String? = JSONObject()
                        .put("mtu", mtu ?: JSONObject.NULL)
                        .put("ipPreference", settings.ipPreference.jsonValue)
                        .toString()
                    val key = "flutter." + "dodo.android.network.settings.v1"
                    if (encoded == null) {
                        editor.remove(key)
                    } else {
                        editor.putString(key, encoded)
                    }
                    editor.apply()
                }
                result.onSuccess {
                    activity.tunnelSettingsState.value = settings
                    activity.showToast(activity.getString(R.string.dns_settings_saved))
                }
                result.exceptionOrNull()?.let {
                    activity.showToast(activity.getString(R.string.settings_save_failed))
                }
                return Unit
            }
            15 -> {
                MainActivity.onSettingsAction(receiver as MainActivity, value as SettingsSection)
                return Unit
            }
            16 -> {
                val enabled = value as Boolean
                val activity = receiver as MainActivity
                // Sets the global dark flag first, then passes enabled to a MainActivityTask on
                // the activity's executor, and finally restyles the activity on the calling
                // thread.
                ThemeColors.darkState.value = enabled
                activity.executor.execute { app.profile.ProfileMigrator(activity, 14).putString("themeMode", if (enabled) "dark" else "light") }
                activity.applyThemeStyle()
                return Unit
            }
            17 -> {
                MainActivity.handleAddAction(receiver as MainActivity, value as AddServerMethod)
                return Unit
            }
            18 -> {
                (receiver as BackendDirectory).forgetOrigin(value as String)
                return Unit
            }
            19 -> {
                (receiver as BackendDirectory).markGoodOrigin(value as String)
                return Unit
            }
            /* Kinds 20 to 22 bind HttpResponse.resolve and GeoReporter.report, which no file of the
               tree has, and nothing builds them:
            20 -> {
                // Unlike the neighbouring cases, this branch returns resolve's result to the
                // caller.
                return (receiver as HttpResponse).resolve(value as String)
            }
            21 -> {
                return (receiver as HttpResponse).resolve(value as String)
            }
            22 -> {
                (receiver as GeoReporter).report(value as String)
                return Unit
            }
            */
            else -> {
                (receiver as CancellableContinuation<*>).cancel(value as Throwable?)
                return Unit
            }
        }
    }
}
