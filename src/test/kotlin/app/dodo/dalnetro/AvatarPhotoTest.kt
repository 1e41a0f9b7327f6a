package app.dodo.dalnetro

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import app.dodo.dalnetro.home.AvatarResources
import app.storage.FlutterPrefs
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/** The header's avatar: the avatar sheet, a preset chosen there, and a photo picked from the device. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1600dp")
class AvatarPhotoTest {

    private fun start(): Pair<MainActivity, ScreenTree> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = ScreenTree(activity)
        screen.settle()
        return activity to screen
    }

    @Test
    fun pickedPhotoIsStoredAndShownAsTheAvatar() {
        val (activity, screen) = start()
        screen.click(AvatarResources.AVATAR_NAMES[activity.currentProfile().avatarId.let(AvatarResources::normalizeAvatarId)]!!)
        assertTrue(activity.avatarPicker.value)
        screen.click("Choose a photo")
        val picture = File(activity.cacheDir, "me.png")
        picture.outputStream().use { Bitmap.createBitmap(1024, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        activity.ioExecutor.submit {}.get(20, TimeUnit.SECONDS)
        ShadowLooper.idleMainLooper()
        screen.settle()
        assertEquals("custom_photo", FlutterPrefs(activity, 0).getString("selected_avatar_id"))
        assertEquals("custom_photo", activity.currentProfile().avatarId)
        // Scaled so its longer side is 512
        assertEquals(512, AvatarResources.loadCustomAvatar(activity)!!.width)
        assertFalse(activity.avatarPicker.value)
        screen.click(AvatarResources.AVATAR_NAMES["custom_photo"]!!)
        assertTrue(activity.avatarPicker.value)
    }

    @Test
    fun presetChosenOnTheSheetIsStored() {
        val (activity, screen) = start()
        activity.avatarPicker.value = true
        screen.settle()
        screen.click(AvatarResources.AVATAR_NAMES["dodo_coffee"]!!)
        screen.click("Save")
        assertEquals("dodo_coffee", activity.currentProfile().avatarId)
        assertFalse(activity.avatarPicker.value)
    }

    @Test
    fun unreadablePictureLeavesTheAvatar() {
        val (activity, _) = start()
        assertFalse(AvatarResources.saveCustomPhoto(activity, Uri.fromFile(File(activity.cacheDir, "missing.png"))))
        assertEquals(null, FlutterPrefs(activity, 0).getString("custom_avatar_base64"))
    }
}
