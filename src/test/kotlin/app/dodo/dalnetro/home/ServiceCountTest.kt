package app.dodo.dalnetro.home

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import app.layout.CacheStore
import app.layout.KeyValueStore
import app.layout.PublicContentClient
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The story viewer's feed key: rememberServiceCount follows the cache's change count, and a new composition starts from the current one. */
@RunWith(RobolectricTestRunner::class)
class ServiceCountTest {
    private val store = CacheStore(object : KeyValueStore {
        override fun put(str: String, str2: String?) {}
        override fun get(str: String): String? = null
    }, PublicContentClient, { emptyList() }, {}, {}, { emptyList() }, { java.io.File("unused") })

    @Test
    fun theCountFollowsTheCacheAndANewCompositionStartsFromTheCurrentCount() {
        val seen = ArrayList<Int>()
        val shown = mutableStateOf(true)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { if (shown.value) seen += rememberServiceCount(store) }
        shadowOf(Looper.getMainLooper()).idle()
        store.hideSlide("s1", "n1")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(0, 1), seen)
        shown.value = false
        shadowOf(Looper.getMainLooper()).idle()
        store.hideSlide("s1", "n2")
        shown.value = true
        shadowOf(Looper.getMainLooper()).idle()
        // composed again, it starts from the current count
        assertEquals(listOf(0, 1, 2), seen)
    }
}
