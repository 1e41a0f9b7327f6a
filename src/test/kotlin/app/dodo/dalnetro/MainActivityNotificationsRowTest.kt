package app.dodo.dalnetro

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import actions2.RemoteNotificationManager
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/**
 * The settings list's notifications row (SettingsSection.SYSTEM_PERMISSION) opens the notifications
 * page; its Enable turns pushes on, the system asks for POST_NOTIFICATIONS while it is missing, and
 * the answer is recorded on the manager (a refusal shows the hint).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class MainActivityNotificationsRowTest {
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    private fun start(): Pair<MainActivity, ScreenTree> {
        val intent = Intent(Intent.ACTION_MAIN).putExtra("app.dodo.dalnetro.screen", "SETTINGS")
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        return activity to ScreenTree(activity).also { it.settle() }
    }

    // work on the push executor, then what it posts to the main thread
    private fun drain() {
        RemoteNotificationManager.executor.submit {}.get()
        ShadowLooper.idleMainLooper()
        RemoteNotificationManager.executor.submit {}.get()
        ShadowLooper.idleMainLooper()
    }

    private fun answer(activity: MainActivity, granted: Boolean) {
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        if (granted) shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED))
        drain()
    }

    @Test
    fun enableAsksForThePermissionAndAGrantTurnsPushesOn() {
        val (activity, screen) = start()
        screen.click("Notifications")
        screen.click("Enable")
        drain()
        assertEquals(HomeRoute.INBOX, activity.currentScreen())
        assertTrue(context.getSharedPreferences("FlutterSharedPreferences", 0).getBoolean("flutter.dodo.remote_notifications.opt_in.v1", false))
        answer(activity, granted = true)
        val manager = RemoteNotificationManager.getInstance(activity)
        assertEquals("authorized", manager.timeoutMs)
        assertTrue(manager.notificationsEnabled())
        screen.settle()
        // the page's enable card is gone once pushes are on
        assertFalse(screen.texts().toString(), screen.texts().contains("Enable"))
    }

    @Test
    fun aRefusalIsRecordedAndShowsTheHint() {
        val (activity, screen) = start()
        screen.click("Notifications")
        screen.click("Enable")
        drain()
        answer(activity, granted = false)
        val manager = RemoteNotificationManager.getInstance(activity)
        assertEquals("denied", manager.timeoutMs)
        assertFalse(manager.notificationsEnabled())
        assertEquals("You can change this choice at any time in Android system settings.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aGrantedPermissionIsNotAskedAgain() {
        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val (activity, screen) = start()
        screen.click("Notifications")
        screen.click("Enable")
        drain()
        assertNull(shadowOf(activity).lastRequestedPermission)
        assertTrue(RemoteNotificationManager.getInstance(activity).notificationsEnabled())
    }

    @Test
    fun reopeningThePageAfterDisableLeavesPushesOff() {
        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val (_, screen) = start()
        screen.click("Notifications")
        screen.click("Enable")
        drain()
        screen.click("Disable push notifications")
        screen.back()
        screen.click("Settings")
        screen.click("Notifications")
        drain()
        screen.settle()
        assertFalse(context.getSharedPreferences("FlutterSharedPreferences", 0).getBoolean("flutter.dodo.remote_notifications.opt_in.v1", true))
        assertTrue(screen.texts().toString(), screen.texts().contains("Enable"))
    }
}
