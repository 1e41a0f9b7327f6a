/*
 * Full-screen language chooser: a top bar with a back action sits over a scrollable,
 * gradient-backed column that lists every entry of LanguageSettings.options inside a glass card.
 * Each row shows the option's flag and a display name, and tapping it hands that option to
 * onSelect. The caller owns the selection and passes it back as selected, so the check mark only
 * moves when the caller recomposes with a new value.
 */
package app.dodo.dalnetro.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.dodo.dalnetro.geo.SettingsComposables
import app.dodo.dalnetro.ui.AppTheme
import app.dodo.dalnetro.ui.ThemeColors
import app.dodo.dalnetro.ui.TopBar
import app.dodo.dalnetro.ui.applyBackgroundGradient
import app.dodo.dalnetro.ui.dodoGlassCard

object LanguagePicker {
    /**
     * Display names are keyed by language code. Codes missing here fall back to the option's own
     * title, so adding an option needs no entry in this map.
     */
    val languageNames =
        mapOf("en" to "English", "ru" to "Русский", "fa" to "فارسی", "zh" to "中文", "ar" to "العربية", "vi" to "Tiếng Việt")

    @Composable
    fun languageScreen(selected: LanguageOption, onSelect: (LanguageOption?) -> Unit, onBack: () -> Unit) {
        Column(modifier = Modifier.fillMaxSize().background(ThemeColors.getPrimaryColor())) {
            TopBar(
                title = SettingsComposables.translateText("set_language"),
                onBack = onBack
            )

            // weight(1f) gives this column all the height left under the top bar. The padding
            // modifiers come after verticalScroll, so that padding scrolls with the content.
            Column(
                modifier =
                Modifier.weight(1f)
                    .fillMaxWidth()
                    .applyBackgroundGradient()
                    .verticalScroll(rememberScrollState())
                    .navigationBarsPadding()
                    .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                SettingsComposables.styledText(text = SettingsComposables.translateText("select_language"), fontSize = 16, fontWeight = FontWeight.Normal)

                Spacer(modifier = Modifier.height(12.dp))

                Column(modifier = Modifier.fillMaxWidth().dodoGlassCard()) {
                    // Rows follow the order of LanguageSettings.options, and a transparent divider
                    // is drawn only between rows, never before the first.
                    LanguageSettings.options.forEachIndexed { index, it ->
                        if (index > 0) {
                            SettingsComposables.divider(Color.Transparent, 0.dp)
                        }
                        // The check mark is chosen by comparing language codes, not option
                        // identity, so any option sharing the selected code is marked, while other
                        // rows get a null trailing icon.
                        SettingsComposables.settingsRow(
                            text = languageNames[it.languageCode] ?: it.title,
                            textStyle =
                            TextStyle(
                                fontFamily = AppTheme.fontFamily,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Normal
                            ),
                            iconContent = {
                                FlagEmojiContent(it, 0)()
                            },
                            trailingIcon = if (it.languageCode == selected.languageCode) {
                                { Icon(imageVector = Icons.Filled.Check, contentDescription = null) }
                            } else null,
                            onClick = { onSelect(it) }
                        )
                    }
                }
            }
        }
    }
}
