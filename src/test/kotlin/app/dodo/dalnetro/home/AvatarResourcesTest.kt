package app.dodo.dalnetro.home

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Avatar ids as stored by older versions and the preset pictures bundled in assets/avatars. */
@RunWith(RobolectricTestRunner::class)
class AvatarResourcesTest {

    @Test
    fun storedIdsAreNormalised() {
        assertEquals("dodo_music", AvatarResources.normalizeAvatarId(" dog "))
        assertEquals("dodo_cinema", AvatarResources.normalizeAvatarId("dodo_cinema"))
        assertEquals("custom_photo", AvatarResources.normalizeAvatarId("custom_photo"))
        assertEquals("dodo_astronaut", AvatarResources.normalizeAvatarId("unknown"))
        assertEquals("dodo_astronaut", AvatarResources.normalizeAvatarId(null))
    }

    @Test
    fun everyPresetDecodesFromAssets() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        for (id in AvatarResources.AVATAR_IDS) {
            assertNotNull(id, AvatarResources.loadAvatar(context, id))
        }
    }
}
