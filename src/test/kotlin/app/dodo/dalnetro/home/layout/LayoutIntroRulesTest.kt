package app.dodo.dalnetro.home.layout

import androidx.compose.runtime.mutableStateOf
import app.layout.AppLayoutResponse
import app.layout.BlockManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The branches of the layout intro that publish at once: a fetch pending, and no layout. */
@RunWith(RobolectricTestRunner::class)
class LayoutIntroRulesTest {
    private val said = ArrayList<String?>()

    private fun run(state: LayoutStateHolder, target: AppLayoutResponse?) = runBlocking {
        val store = BlockManager.getInstance(RuntimeEnvironment.getApplication()).cacheStore
        layoutIntroCoroutine(state, target, "s1", {}, store, { "Prov" }, "en", false, { said += it }, { said += it },
            mutableStateOf(false), mutableStateOf(true), mutableStateOf(true), mutableStateOf({}))
    }

    @Test
    fun aPendingFetchPublishesTheLayoutWithoutIntroAndNoLayoutClearsIt() {
        val state = LayoutStateHolder()
        val store = BlockManager.getInstance(RuntimeEnvironment.getApplication()).cacheStore
        synchronized(store.lock) { store.activeFetches.add("s1") }
        val layout = AppLayoutResponse.DEFAULT.copy(providerId = "prov1")
        state.setExpanded(true)
        run(state, layout)

        assertEquals(layout, state.hovered.value)
        assertEquals("s1", state.pressed.value)
        // Shown within two seconds of the start: no fade, and a layout without servers tab closes the panel
        assertFalse(state.visible.value as Boolean)
        assertFalse(state.expanded.value as Boolean)
        assertTrue(said.isEmpty())

        run(state, null)
        assertNull(state.hovered.value)
        assertNull(state.pressed.value)
        assertTrue(state.visible.value as Boolean)
    }
}
