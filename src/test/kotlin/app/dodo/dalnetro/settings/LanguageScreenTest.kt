package app.dodo.dalnetro.settings

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** The language screen lists the six languages, marks the stored one, and a tap stores the new one. */
@OptIn(androidx.compose.ui.InternalComposeUiApi::class)
@RunWith(RobolectricTestRunner::class)
class LanguageScreenTest {

    private fun root(v: View): ViewRootForTest? {
        if (v is ViewRootForTest) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) root(v.getChildAt(i))?.let { return it }
        return null
    }

    private fun all(n: SemanticsNode, out: MutableList<SemanticsNode> = mutableListOf()): List<SemanticsNode> {
        out += n
        n.children.forEach { all(it, out) }
        return out
    }

    private fun texts(n: SemanticsNode) = all(n).flatMap { (it.config.getOrNull(SemanticsProperties.Text) ?: emptyList()).map { t -> t.text } }

    private val prefs get() = ApplicationProvider.getApplicationContext<Context>()
        .getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

    @Test
    fun tappingALanguageStoresItAndTheScreenMarksIt() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        LanguageSettings.saveOption(context, LanguageSettings.options[0])
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        var marked = ""
        activity.setContent {
            var selected by remember { mutableStateOf(LanguageSettings.getCurrentOption(activity)) }
            marked = selected.languageCode
            LanguagePicker.languageScreen(selected, { option ->
                LanguageSettings.saveOption(activity, option!!)
                selected = LanguageSettings.getCurrentOption(activity)
            }, {})
        }
        ShadowLooper.idleMainLooper()
        val view = root(activity.window.decorView)!!
        val shown = texts(view.semanticsOwner.unmergedRootSemanticsNode)
        assertTrue(shown.toString(), "English" in shown && "Tiếng Việt" in shown && "中文" in shown)
        assertEquals("en", marked)

        val row = all(view.semanticsOwner.unmergedRootSemanticsNode).first {
            it.config.getOrNull(SemanticsActions.OnClick) != null && "Tiếng Việt" in texts(it)
        }
        row.config[SemanticsActions.OnClick].action!!.invoke()
        ShadowLooper.idleMainLooper()
        assertEquals("vi", prefs.getString("flutter.languageCode", null))
        assertEquals("VN", prefs.getString("flutter.countryCode", null))
        assertEquals("vi", marked)
    }

    @Test
    fun storedLanguageIsReadBackAndAppliedToAContext() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        LanguageSettings.saveOption(context, Option("ru", "RU", "Русский"))
        assertEquals("ru", LanguageSettings.getCurrentOption(context).languageCode)
        assertEquals("ru", LanguageSettings.wrapContext(context).resources.configuration.locales[0].language)
    }

    @Test
    fun unknownStoredLanguageKeepsItsCodesAndNoChoiceFallsBackToTheDevice() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        prefs.edit().putString("flutter.languageCode", "de").putString("flutter.countryCode", "DE").commit()
        LanguageSettings.version++
        assertEquals(Option("de", "DE", "de"), LanguageSettings.loadSavedOption(context))
        prefs.edit().clear().commit()
        LanguageSettings.version++
        assertNull(LanguageSettings.loadSavedOption(context))
        assertEquals("en", LanguageSettings.getCurrentOption(context).languageCode)
    }
}
