/*
 * Renders the ping settings form: an optional language picker, a test URL field for non-ICMP
 * modes, a timeout field, a fixed list of connectivity probes and an apply button. Edits are held
 * in local Compose state seeded from the passed settings. Nothing reaches the caller until apply
 * passes validation, and then onSave gets a copy of the settings with the trimmed URL and the new
 * timeout. Language choices go straight to onLanguageSelected without waiting for apply.
 */
package app.dodo.dalnetro.settings

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import app.dodo.dalnetro.geo.localizedText
import app.dodo.dalnetro.geo.settingsScaffold
import app.dodo.dalnetro.geo.translateText
import ping2.PingMode
import ping2.PingSettings

/**
 * Name-to-URL pairs shown in list order under the platform checks section; each pair becomes one
 * platformConnectivityProbe row.
 */
val connectivityProbes = listOf(
    "Google" to "https://www.gstatic.com/generate_204",
    "Cloudflare" to "https://cp.cloudflare.com/generate_204",
    "Apple" to "https://www.apple.com/library/test/success.html"
)

@Composable
fun pingSettingsScreen(
    settings: PingSettings,
    onSave: (PingSettings) -> Unit,
    onBack: () -> Unit,
    languageSelectionEnabled: Boolean,
    onLanguageSelected: ((String) -> Unit)?
) {
    // Keyed on the incoming URL, so local edits survive recomposition but are discarded once the
    // caller passes settings with a different testUrl.
    var url by remember(settings.testURL) { mutableStateOf(settings.testURL) }
    var timeoutSeconds by remember(settings.timeoutSeconds) { mutableIntStateOf(settings.timeoutSeconds) }
    // Not keyed: the error is set only by apply and cleared on every URL edit.
    var urlError by remember { mutableStateOf<String?>(null) }
    // Resolved here, outside the click lambda, so the apply handler only assigns a ready string.
    val invalidUrl = localizedText(
        "\u0423\u043a\u0430\u0436\u0438\u0442\u0435 HTTPS-\u0430\u0434\u0440\u0435\u0441 \u0431\u0435\u0437 \u043f\u0430\u0440\u043e\u043b\u044f \u0438 \u0444\u0440\u0430\u0433\u043c\u0435\u043d\u0442\u0430.",
        "Use an HTTPS URL without credentials or a fragment."
    )
    val currentLanguage = LanguageSettings.getCurrentOption(LocalContext.current).tag
    // Only the non-ICMP modes probe a URL.
    val usesUrl = settings.mode != PingMode.ICMP

    settingsScaffold(
        title = translateText("ping_settings_title"),
        onBack = onBack,
        contentPadding = PaddingValues(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 32.dp)
    ) {
        // A null callback hides the language section even when selection is enabled.
        if (languageSelectionEnabled && onLanguageSelected != null) {
            settingsSectionTitle(translateText("language_label"))
            LanguageSettings.supportedLanguages.forEach { language ->
                settingsOption(
                    title = language.label,
                    selected = language.tag == currentLanguage,
                    onClick = { onLanguageSelected(language.tag) }
                )
            }
        }
        if (usesUrl) {
            settingsTextField(
                value = url,
                onValueChange = {
                    url = it
                    urlError = null
                },
                label = translateText("connection_url_label"),
                supporting = urlError
            )
        }
        // toIntOrNull rejects empty or non-numeric text, so deleting the last digit of "5" gives
        // "", which is ignored and leaves 5 on screen; text too large for an Int is dropped the
        // same way.
        settingsTextField(
            value = timeoutSeconds.toString(),
            onValueChange = { value -> value.toIntOrNull()?.let { timeoutSeconds = it } },
            label = translateText("ping_settings_timeout"),
            supporting = null,
            keyboardType = KeyboardType.Number
        )
        settingsSectionTitle(translateText("ping_settings_platform_checks"))
        connectivityProbes.forEach { probe ->
            platformConnectivityProbe(
                name = probe.first,
                url = probe.second
            )
        }
        // When the URL check fails, only the error is shown and onSave is not called.
        platformSettingsButton(
            translateText("apply"),
            onClick = {
                if (usesUrl && !url.isHttpsUrl()) {
                    urlError = invalidUrl
                } else {
                    // copy keeps the mode and other fields; in ICMP mode the URL is the untouched
                    // original, trimmed.
                    onSave(settings.copy(testURL = url.trim(), timeoutSeconds = timeoutSeconds))
                }
            }
        )
    }
}
