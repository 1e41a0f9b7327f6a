package app.dodo.dalnetro.ui

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import app.dodo.dalnetro.settings.LanguageSettings
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** LocalStrings: the stored language's text, then English, then the key itself. */
@RunWith(RobolectricTestRunner::class)
class LocalStringsTest {
    @After
    fun clear() {
        LocalStrings.stringCache = null
    }

    @Test
    fun fallsBackToEnglishThenToTheKey() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        LanguageSettings.saveOption(context, LanguageSettings.options[1])
        LocalStrings.stringCache = JSONObject("""{"en":{"a":"A","b":"B"},"ru":{"a":"А","b":""}}""")
        assertEquals("А", LocalStrings.getLocalizedString(context, "a"))
        // an empty text counts as missing
        assertEquals("B", LocalStrings.getLocalizedString(context, "b"))
        assertEquals("c", LocalStrings.getLocalizedString(context, "c"))
        // without the asset every key comes back
        LocalStrings.stringCache = null
        assertEquals("anyKey", LocalStrings.getLocalizedString(context, "anyKey"))
    }
}
