package app.dodo.dalnetro.home

import android.os.Looper
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import app.dodo.dalnetro.settings.ConnectionCheckScreens
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The geodata check's outcome text reaches its state through SetValueAction, posted to the main thread. */
@RunWith(RobolectricTestRunner::class)
class SetValueActionTest {
    @Suppress("UNCHECKED_CAST")
    private fun state(): MutableState<Any?> = mutableStateOf<String?>(null) as MutableState<Any?>

    @Test
    fun thePostedMessageIsWrittenOnlyWhenTheMainThreadRunsIt() {
        val message = state()
        ConnectionCheckScreens.postToMain(SetValueAction("Already up to date.", message, 1) as () -> Unit)
        assertEquals(null, message.value)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Already up to date.", message.value)
    }

    @Test
    fun everyKindWritesTheSameText() {
        for (kind in 0..3) {
            val message = state()
            assertEquals(Unit, SetValueAction("text $kind", message, kind).invoke())
            assertEquals("text $kind", message.value)
        }
    }
}
