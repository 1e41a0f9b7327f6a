/*
 * The start command (README): runs MainActivity under Robolectric, follows the steps given in the
 * system property "steps" (separated by ';': click:TEXT, hold:TEXT (long press), type:TEXT, back, scroll (the list on screen moves down), allow (the user allows the consent asked for), wait:MS, which also moves the main looper's clock,
 * toggle:N (flips the N-th switch on screen, from 0), scan:TEXT (the scanner the app opened reads TEXT), drag:TEXT>X,Y (drags the node showing or described by TEXT to X,Y),
 * restart (the activity is closed and launched again), pref:KEY (prints the stored Flutter preference KEY),
 * push:KEY=VALUE,… (the raw push broadcast firebase-messaging delivers), alarms (the alarms the app set fire)), launched with the system property "intent" (a URI, ACTION_VIEW) as
 * its data when set, or that intent when it is an intent: URI, on a TV when the system property "tv" is true, runs the services the app starts as Android would,
 * follows the activity the app recreates, and after the start and
 * each step prints the texts on screen, a toast and the notifications shown since the last step, and writes a picture to target/start-N.png.
 */
package app.dodo.dalnetro

import android.app.Service
import android.content.Intent
import android.net.Uri
import java.io.File
import java.util.concurrent.TimeUnit
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.getOrNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// Android's part: the TUN the VPN service establishes
@org.robolectric.annotation.Config(shadows = [testing.ShadowVpnBuilder::class, testing.ShadowTunDescriptor::class, Start.BindRecorder::class])
class Start {
    @Test
    fun start() {
        // Android's part: the device network and the probe service that the pings bind
        ping2.bindProbeServiceAsAndroidDoes()
        // Firebase's part: the push token Google's services hand the device (system property "push.token")
        System.getProperty("push.token")?.takeIf { it.isNotEmpty() }?.let { token ->
            actions2.RemoteNotificationManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).pushClient = object : actions2.PushMessagingApi {
                override val isAutoInitEnabled get() = true
                override fun getToken() = token
                override fun deleteToken() {}
                override fun subscribeToTopic(topic: String) {}
                override fun unsubscribeFromTopic(topic: String) {}
                override fun setAutoInitEnabled(enabled: Boolean) {}
            }
        }
        val application = org.robolectric.RuntimeEnvironment.getApplication()
        // Android's part on a TV (system property "tv"): the leanback feature and the television UI mode
        if (System.getProperty("tv") == "true") {
            shadowOf(application.packageManager).setSystemFeature(android.content.pm.PackageManager.FEATURE_LEANBACK, true)
            shadowOf(application.getSystemService(android.app.UiModeManager::class.java)).setCurrentModeType(android.content.res.Configuration.UI_MODE_TYPE_TELEVISION)
            org.robolectric.RuntimeEnvironment.setQualifiers("+w960dp-h540dp-land-television")
        }
        // the activity the app last created: a recreated one (a language change) takes the old one's place
        var created: MainActivity? = null
        application.registerActivityLifecycleCallbacks(object : android.app.Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(a: android.app.Activity, state: android.os.Bundle?) { if (a is MainActivity) created = a }
            override fun onActivityStarted(a: android.app.Activity) {}
            override fun onActivityResumed(a: android.app.Activity) {}
            override fun onActivityPaused(a: android.app.Activity) {}
            override fun onActivityStopped(a: android.app.Activity) {}
            override fun onActivitySaveInstanceState(a: android.app.Activity, state: android.os.Bundle) {}
            override fun onActivityDestroyed(a: android.app.Activity) {}
        })
        // a link (ACTION_VIEW with it as data), or an intent written as an intent: URI (Intent.toUri), e.g. with a screen extra
        val launch = System.getProperty("intent")?.takeIf { it.isNotEmpty() }?.let {
            if (it.startsWith("intent:")) Intent.parseUri(it, Intent.URI_INTENT_SCHEME) else Intent(Intent.ACTION_VIEW, Uri.parse(it))
        }
        var controller = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        var activity = controller.get()
        var screen = ScreenTree(activity) { runStartedServices(null, activity) }
        screen.settle()
        val steps = System.getProperty("steps").orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }
        show(screen, 0, "start")
        steps.forEachIndexed { i, step ->
            when {
                step == "back" -> screen.back()
                step == "allow" && shadowOf(activity).peekNextStartedActivityForResult()?.intent?.action == "android.content.pm.action.REQUEST_PERMISSIONS" -> {
                    // the user allows the permission the app asked for in the system's window, which
                    // answers as Android's does (the activity may then ask again)
                    val asked = shadowOf(activity).nextStartedActivityForResult
                    val names: Array<String> = asked.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES") ?: emptyArray()
                    shadowOf(activity.application).grantPermissions(*names)
                    shadowOf(activity).receiveResult(asked.intent, android.app.Activity.RESULT_OK, Intent()
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names).putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(names.size)))
                    screen.settle()
                }
                step == "allow" -> {
                    // the user allows what the system asked for (the VPN consent, a permission) in
                    // its window over the activity, which pauses and resumes around it
                    val asked = shadowOf(activity).nextStartedActivityForResult ?: error("nothing asks for consent")
                    org.robolectric.shadows.ShadowVpnService.setPrepareResult(null)
                    controller.pause()
                    shadowOf(activity).receiveResult(asked.intent, android.app.Activity.RESULT_OK, null)
                    controller.resume()
                    screen.settle()
                }
                step == "restart" -> {
                    controller.pause().stop().destroy()
                    controller = Robolectric.buildActivity(MainActivity::class.java).setup()
                    activity = controller.get()
                    screen = ScreenTree(activity) { runStartedServices(null, activity) }
                    screen.settle()
                }
                step.startsWith("toggle:") -> screen.toggle(step.removePrefix("toggle:").toInt())
                step.startsWith("scan:") -> {
                    // the scanner's window reads the code and hands it back as zxing-android-embedded does
                    val asked = shadowOf(activity).nextStartedActivityForResult ?: error("no scanner was opened")
                    shadowOf(activity).receiveResult(asked.intent, android.app.Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", step.removePrefix("scan:")))
                    screen.settle()
                }
                step.startsWith("drag:") -> {
                    val (text, to) = step.removePrefix("drag:").split('>')
                    val (x, y) = to.split(',').map { it.trim().toFloat() }
                    screen.drag(text, x, y)
                }
                step.startsWith("wait:") -> repeat(step.removePrefix("wait:").toInt() / 50) { Thread.sleep(50); org.robolectric.shadows.ShadowSystemClock.advanceBy(50, TimeUnit.MILLISECONDS); runStartedServices(screen, activity); screen.settle() }
                step.startsWith("click:") -> screen.click(step.removePrefix("click:"))
                step.startsWith("hold:") -> screen.hold(step.removePrefix("hold:"))
                step.startsWith("type:") -> screen.type(step.removePrefix("type:"))
                step == "scroll" -> scroll(screen)
                step.startsWith("push:") -> {
                    push(activity, step.removePrefix("push:"))
                    // the receiver runs, then the message it queued on the push executor
                    screen.settle()
                    actions2.RemoteNotificationManager.executor.submit {}.get(30, TimeUnit.SECONDS)
                    screen.settle()
                }
                step == "alarms" -> fireAlarms(activity, screen)
                step.startsWith("pref:") -> app.storage.FlutterPrefs(activity, 0).let { println("   (${step.removePrefix("pref:")}: ${it.getStringList(step.removePrefix("pref:")) ?: it.getRaw(step.removePrefix("pref:"))})") }
                else -> error("unknown step \"$step\" (click:TEXT, hold:TEXT, type:TEXT, wait:MS, scroll, toggle:N, scan:TEXT, drag:TEXT>X,Y, allow, restart, pref:KEY, push:KEY=VALUE,…, alarms or back)")
            }
            created?.takeIf { it !== activity }?.let {
                activity = it
                // a controller over the activity as Android made it (ActivityController.of would attach it again)
                @Suppress("UNCHECKED_CAST")
                controller = org.robolectric.android.controller.ActivityController::class.java
                    .getDeclaredConstructor(android.app.Activity::class.java, Intent::class.java).apply { isAccessible = true }
                    .newInstance(it, it.intent) as org.robolectric.android.controller.ActivityController<MainActivity>
                screen = ScreenTree(it) { runStartedServices(null, it) }
                screen.settle()
            }
            // work the step queued on the push executor (the opt-in, a permission's answer) ends, then what it posted
            actions2.RemoteNotificationManager.executor.submit {}.get(30, TimeUnit.SECONDS)
            screen.settle()
            runStartedServices(screen, activity)
            show(screen, i + 1, step)
        }
    }

    /** Moves the innermost scrollable list on screen down by most of its height, as a swipe up does. */
    private fun scroll(screen: ScreenTree) {
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }
        val list = all(screen.root()).lastOrNull { it.config.getOrNull(SemanticsActions.ScrollBy) != null } ?: error("nothing to scroll")
        list.config[SemanticsActions.ScrollBy].action!!.invoke(0f, list.size.height * 0.8f)
        repeat(20) { ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS); screen.settle() }
    }

    private val services = HashMap<String, ServiceController<out Service>>()

    /**
     * Android's part: a service the app started gets its onCreate once and onStartCommand per start,
     * and shows as running (ActivityManager) until it stops itself. Without [screen] it runs while a
     * step's work still waits on the I/O executor, as the main thread does on a device.
     */
    @Suppress("UNCHECKED_CAST")
    private fun runStartedServices(screen: ScreenTree?, activity: MainActivity) {
        while (true) {
            val intent = shadowOf(activity.application).nextStartedService ?: break
            // Robolectric lists a bind as a start too; a service only bound is not run
            if (BindRecorder.bound.remove(intent)) continue
            val name = intent.component?.className ?: continue
            val service = services.getOrPut(name) {
                testing.VpnServices.markRunning(activity, Class.forName(name))
                Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
            }
            service.withIntent(intent).startCommand(0, services.size)
            screen?.settle()
        }
        // a service that stopped itself, then or later, is destroyed
        for ((name, service) in services.entries.filter { shadowOf(it.value.get()).isStoppedBySelf }) {
            service.destroy()
            services.remove(name)
            testing.VpnServices.clear(activity)
            screen?.settle()
        }
    }

    /** Records the intents the app binds with, which Robolectric also lists as started services. */
    @org.robolectric.annotation.Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    class BindRecorder : org.robolectric.shadows.ShadowContextImpl() {
        companion object { val bound: MutableSet<Intent> = java.util.Collections.newSetFromMap(java.util.IdentityHashMap()) }

        @org.robolectric.annotation.Implementation
        override fun bindService(intent: Intent, conn: android.content.ServiceConnection, flags: Int): Boolean =
            super.bindService(intent, conn, flags).also { bound += intent }
    }

    /**
     * Firebase's part: the raw push broadcast as firebase-messaging delivers it to the app's package
     * (message id, sent time, the notification's gcm.n.* keys when title or body is given, the data keys).
     */
    private fun push(activity: MainActivity, values: String) {
        val data = values.split(',').filter { it.contains('=') }.associate { it.substringBefore('=').trim() to it.substringAfter('=') }
        val intent = Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(activity.packageName)
            .putExtra("google.message_id", "0:${System.currentTimeMillis()}%start")
            .putExtra("google.sent_time", System.currentTimeMillis())
            .putExtra("from", "start")
        if (data.containsKey("title") || data.containsKey("body")) intent.putExtra("gcm.n.e", "1")
        data.forEach { (key, value) -> intent.putExtra(if (key == "title" || key == "body") "gcm.n.$key" else key, value) }
        activity.sendBroadcast(intent)
    }

    /** Android's part: the alarms the app has set fire in time order, the clock moved to each one's time. */
    private fun fireAlarms(activity: MainActivity, screen: ScreenTree) {
        val alarms = shadowOf(activity.getSystemService(android.app.AlarmManager::class.java))
        val due = alarms.scheduledAlarms.sortedBy { it.triggerAtMs }
        if (due.isEmpty()) println("   (no alarms set)")
        for (alarm in due) {
            val wait = alarm.triggerAtMs - org.robolectric.shadows.ShadowSystemClock.currentTimeMillis()
            if (wait > 0) org.robolectric.shadows.ShadowSystemClock.advanceBy(wait, TimeUnit.MILLISECONDS)
            alarms.fireAlarm(alarm)
            screen.settle()
        }
    }

    private var lastToast: android.widget.Toast? = null
    private var shownNotifications: Set<String> = emptySet()

    private fun show(screen: ScreenTree, n: Int, step: String) {
        println("== $n $step")
        screen.texts().forEach { println("   $it") }
        ShadowToast.getLatestToast()?.let { if (it !== lastToast) println("   (toast: ${ShadowToast.getTextOfLatestToast()})"); lastToast = it }
        // the notifications posted or changed since the last step, as the status bar shows them
        val notifications = shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getSystemService(android.app.NotificationManager::class.java))
            .allNotifications.sortedBy { it.`when` }.map { "${it.extras.getCharSequence(android.app.Notification.EXTRA_TITLE)}: ${it.extras.getCharSequence(android.app.Notification.EXTRA_TEXT)}" }
        (notifications - shownNotifications).forEach { println("   (notification: $it)") }
        shownNotifications = notifications.toSet()
        val file = File("target/start-$n.png")
        if (screen.picture(file)) println("   (picture: ${file.path})")
    }
}
