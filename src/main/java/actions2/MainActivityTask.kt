/*
 * Maps an integer kind onto one action against MainActivity: navigation between home routes,
 * overlay toggles, device capability probes, and construction of the controllers, repositories and
 * servers the activity uses. Each call runs exactly one branch and returns Unit, a Boolean probe
 * result, a String or the built object, so the caller must know which kind yields which type.
 * Several branches only update activity state and post follow-up work through runOnUiThread. Kind
 * 15 wires up the rescue and import pipeline and embeds a kind-25 task as the import gate.
 */
package actions2

import actions.ActionRunner2
import actions.ActionRunner4
import actions.AssistantController
import actions.InitialValueProvider
import actions.ServerOrderReader
import app.dodo.dalnetro.HomeRoute
import app.dodo.dalnetro.MainActivity
import app.dodo.dalnetro.MainActivityCallback
import app.dodo.dalnetro.MainActivityRunnable
import app.dodo.dalnetro.SubscriptionOpener
import app.dodo.dalnetro.settings.LanguageSettings
import app.layout.ProviderRepository
import app.rescue.RescueChannelStore
import app.rescue.RescueSyncer
import app.rescue.RescueLauncher
import app.rescue.ConfigImporter
import app.storage.FlutterPrefs
import app.network.BackgroundWorkDispatcher
import app.directory.BackendDirectory
import app.directory.HttpFetcher
import app.directory.FallbackFetcher
import app.vpn.VpnStatusReader
import app.subscription.SubscriptionRepository
import app.storage.DeviceIdentifier
import app.layout.BlockManager
import ping2.ProbeCache
import ping2.Source
import pairing.LocalPairingServer
import android.app.UiModeManager
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.io.File
import java.util.concurrent.Executors

class MainActivityTask(
    val kind : Int,
    val activity : MainActivity,
) : () -> Any? {
    override fun invoke() : Any? {
        // z starts as true; only the TV probe of kind 3 and the settings probe of kind 11 use it.
        var z = true
        when (kind) {
            0 -> {
                val f = this.activity
                RemoteNotificationManager.pushSync.getManager(f).refreshAuthorization()
                return Unit
            }
            1 -> {
                val f = this.activity
                val p = SubscriptionOpener(f)
                val u = ServerOrderReader(f)
                val mainLooper = Looper.getMainLooper()
                val handler = Handler(mainLooper)
                // The runner receives a Handler bound to the main looper, and the controller also
                // gets the code of the currently selected language.
                val g1 = ActionRunner2(0, handler)
                val i = LanguageSettings.getCurrentOption(f)
                val a2 = i.code
                return AssistantController(p, u, g1, a2)
            }
            2 -> {
                val f = this.activity
                // Leaves the settings screen for home; on any other screen this branch does
                // nothing.
                if (f.getScreen() == HomeRoute.SETTINGS) {
                    f.navigateTo(HomeRoute.HOME)
                }
                return Unit
            }
            3 -> {
                // TV detection: television UI mode or a leanback feature.
                val f = this.activity
                val systemService = f.getSystemService("uimode")
                val uiModeManager = systemService as? UiModeManager
                val integer = uiModeManager?.getCurrentModeType()
                // The result stays true when the mode type is 4 or the leanback feature is
                // reported; only when both checks fail does z take the value of the repeated
                // leanback query.
                if (integer == null || integer != 4) {
                    val packageManager = f.getPackageManager()
                    if (!packageManager.hasSystemFeature("android.software.leanback")) {
                        z = packageManager.hasSystemFeature("android.software.leanback")
                    }
                }
                return z
            }
            4 -> {
                val f = this.activity
                f.navigateTo(HomeRoute.HOME)
                return Unit
            }
            5 -> {
                val f = this.activity
                val applicationContext = f.applicationContext
                val m = MainActivityCallback(11, f)
                // The server receives the application context, while its callback still refers to
                // this activity.
                return LocalPairingServer(applicationContext, m)
            }
            6 -> {
                val f = this.activity
                f.navigateTo(HomeRoute.SETTINGS)
                return Unit
            }
            7 -> {
                val f = this.activity
                f.navigateTo(HomeRoute.INBOX)
                return Unit
            }
            8 -> {
                val f = this.activity
                f.navigateTo(HomeRoute.HOME)
                // Navigation happens before the overlay is shown, so the overlay appears over the
                // home route; kind 9 hides it again.
                f.homeOverlay.setVisible(true)
                return Unit
            }
            9 -> {
                this.activity.homeOverlay.setVisible(false)
                return Unit
            }
            10 -> {
                // Whether a real browser handles web links; framework stub packages don't count.
                val f = this.activity
                val result = runCatching {
                    val parse = Uri.parse("https://example.com")
                    val intent = Intent("android.intent.action.VIEW", parse)
                    // Because runCatching is inline, these returns leave invoke itself: no
                    // resolving activity or no package name gives false. A package name containing
                    // "frameworkpackagestubs" also gives false, and any thrown exception gives
                    // true through getOrDefault.
                    val component = intent.resolveActivity(f.getPackageManager()) ?: return false
                    val str = component.packageName ?: return false
                    !str.contains("frameworkpackagestubs", false)
                }
                return result.getOrDefault(true)
            }
            11 -> {
                val f = this.activity
                val settingsActions = VpnStatusReader.settingsActions
                val result = runCatching {
                    // Only the first settings action is probed; an empty list or a non-String
                    // entry throws, which getOrDefault turns into true.
                    val action = settingsActions.first() as String
                    // An unresolvable action gives false; otherwise the result is z, which is
                    // still true here.
                    if (Intent(action).resolveActivity(f.getPackageManager()) == null) false else z
                }
                return result.getOrDefault(true)
            }
            12 -> {
                val f = this.activity
                return DeviceIdentifier.getOrCreateId(f)
            }
            13 -> {
                val f = this.activity
                return f.getPackageManager().hasSystemFeature("android.hardware.camera.any")
            }
            14 -> {
                val f = this.activity
                val m = SubscriptionRepository.Companion
                return m.getInstance(f)
            }
            15 -> {
                val f = this.activity
                val h = BackendDirectory.lock
                val e = h.getInstance(f)
                val b = HttpFetcher()
                val v = InitialValueProvider(15)
                val n = FallbackFetcher(b, v)
                val packageInfo = runCatching {
                    f.packageManager.getPackageInfo(f.packageName, 0)
                }.getOrNull()
                var s1: String?
                if (packageInfo != null) {
                    // API 28 and up read the long version code; older releases use the int
                    // versionCode.
                    s1 = if (Build.VERSION.SDK_INT >= 28) {
                        packageInfo.longVersionCode.toString()
                    } else {
                        packageInfo.versionCode.toString()
                    }
                } else {
                    s1 = null
                }
                if (s1 == null) {
                    s1 = ""
                }
                // Builds the version label: versionName "2.3" with code 45 gives "2.3-45", a null
                // name gives "45", and a failed package lookup gives an empty string.
                val it = listOfNotNull(packageInfo?.versionName, if (s1.length == 0) null else s1)
                val str = it.joinToString("-")
                val noBackupFilesDir = f.noBackupFilesDir
                val file = File(noBackupFilesDir, "rescue")
                val g = RescueChannelStore(file)
                // The syncer takes bound references to this directory's origins and to its failure
                // and success reporters, so all its reads and reports go to the one directory
                // instance.
                val e1 = e::origins
                val p = ActionRunner4(10, e, n)
                val reportFailureRef = e::reportFailure
                val reportSuccessRef = e::reportSuccess
                val t1 = RescueSyncer(g, e1, n, str, p, reportFailureRef, reportSuccessRef)
                val nativeLibraryDir = f.applicationInfo.nativeLibraryDir
                // A RescueLauncher is built only when the JNI library file exists in the native
                // library directory; otherwise the kind-11 dispatcher is given null.
                val d = if (if (nativeLibraryDir != null) File(nativeLibraryDir, "libdodo_xray_jni.so").isFile() else false) {
                    RescueLauncher()
                } else {
                    null
                }
                val p2 = SubscriptionOpener(f)
                val l = BackgroundWorkDispatcher(9, g)
                val l1 = BackgroundWorkDispatcher(10, t1)
                val l2 = BackgroundWorkDispatcher(11, d)
                // A kind-25 task is handed to the importer; it yields true while an import is
                // active and the network callback is off.
                val c = MainActivityTask(25, f)
                val e3 = f::isOnline
                val g2 = SubscriptionOpener(f)
                // Each call creates two new single-thread executors, so every importer built here
                // owns its own pair.
                val service = Executors.newSingleThreadExecutor()
                val service2 = Executors.newSingleThreadExecutor()
                return ConfigImporter(p2, l, l1, l2, c, e3, g2, service, service2, str)
            }
            16 -> {
                val f = this.activity
                val d2 = FlutterPrefs(f, 0)
                return ProbeCache(d2)
            }
            17 -> {
                val f = this.activity
                val h = BlockManager.lock
                val j = h.getInstance(f)
                return j.remoteSync
            }
            18 -> {
                val f = this.activity
                // Does nothing for an activity that is finishing or destroyed; otherwise it starts
                // the cooldown with 30 and reloads subscriptions.
                if (!f.isFinishing() && !f.isDestroyed()) {
                    f.cooldown.start(30)
                    f.reloadSubscriptions()
                }
                return Unit
            }
            19 -> {
                val f = this.activity
                if (!f.isFinishing() && !f.isDestroyed()) {
                    f.cooldown.start(30)
                    f.reloadSubscriptions()
                    // Kind 19 additionally queues work on the activity's background executor after
                    // the reload.
                    f.backgroundExecutor.execute(androidx.activity.d_2(26, f))
                }
                return Unit
            }
            20 -> {
                val f = this.activity
                return ProviderRepository.getCache(f)
            }
            21 -> {
                val f = this.activity
                val intValue = runCatching {
                    // A failed store read falls back to the shown value, so no UI update is
                    // posted. With 3 shown and 5 in the store, 5 is saved and the runnable posted;
                    // if the read throws, 3 stays.
                    f.getAppStore().primaryCount
                }.getOrDefault(f.shownPrimaryCount)
                if (intValue != f.shownPrimaryCount) {
                    f.shownPrimaryCount = intValue
                    f.runOnUiThread(MainActivityRunnable(0, f))
                }
                return Unit
            }
            22 -> {
                val f = this.activity
                val intValue = runCatching {
                    f.getAppStore().secondaryCount
                }.getOrDefault(f.shownSecondaryCount)
                // Same pattern for the secondary count: only a changed value is written and posted
                // to the UI thread.
                if (intValue != f.shownSecondaryCount) {
                    f.shownSecondaryCount = intValue
                    f.runOnUiThread(androidx.activity.d_2(23, f))
                }
                return Unit
            }
            23 -> {
                val f = this.activity
                f.runOnUiThread(MainActivityRunnable(3, f))
                return Unit
            }
            24 -> {
                // The cast throws if the label's value is null or not a String.
                return this.activity.clientLabel.value as String
            }
            25 -> {
                val f = this.activity
                val importState = f.getImportState()
                // True only while an import is active and the network callback is disabled.
                return importState.active && !f.isNetworkCallbackEnabled()
            }
            26 -> {
                val f = this.activity
                val d0 = Source.Companion.getInstance(f)
                // The shared Source instance is started before it is returned, so callers receive
                // it already running.
                d0.start()
                return d0
            }
            27 -> {
                val f = this.activity
                return f.hasInternetCapability()
            }
            28 -> {
                val f = this.activity
                f.runOnUiThread(androidx.activity.d_2(2, f))
                return Unit
            }
            else -> {
                // Any kind outside 0 to 28 increments the ping counter, for example 7 becomes 8;
                // the count is read through getPingCount but written to pingCountState.
                val f = this.activity
                val i = f.getPingCount()
                val counter = i + 1
                f.pingCountState.value = counter
                return Unit
            }
        }
    }

}
