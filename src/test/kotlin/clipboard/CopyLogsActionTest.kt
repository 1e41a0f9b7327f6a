package clipboard

import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import app.diagnostics.DiagnosticLogger
import app.diagnostics.SharedExecutors
import app.dodo.dalnetro.settings.DiagnosticToastAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The logs page's rules: nothing to copy leaves the clipboard alone; the switch's toast follows the outcome. */
@RunWith(RobolectricTestRunner::class)
class CopyLogsActionTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun emptyLogIsNotCopiedAndSaysSo() {
        val messages = mutableListOf<String>()
        val exporting = mutableStateOf(false)
        CopyLogsAction(DiagnosticLogger(context), context, exporting, { messages += it }, "en").invoke()
        SharedExecutors.executor.submit {}.get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("Logs are empty"), messages)
        assertFalse(exporting.value)
        assertNull((context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip)
    }

    @Test
    fun toggleToastFollowsTheOutcome() {
        val messages = mutableListOf<String>()
        DiagnosticToastAction({ messages += it }, "en", true, true).invoke()
        DiagnosticToastAction({ messages += it }, "en", true, false).invoke()
        DiagnosticToastAction({ messages += it }, "en", false, true).invoke()
        assertEquals(listOf("Diagnostic logs enabled", "Diagnostic logs disabled", "Could not complete the log action. Please try again."), messages)
    }
}
