/*
 * Holds the pure start decision used by AlwaysOnStarter, a helper that fetches the
 * active-notification title in the app's chosen language, and a shared single-thread executor.
 */
package app.vpn

import android.content.Context
import android.content.res.Configuration
import app.dodo.dalnetro.R
import app.dodo.dalnetro.settings.LanguageSettings
import app.json.NamedThreadFactory
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Start decision and helpers shared by the Always-on start and stop tasks.
 */
internal object AlwaysOnSupport {
    // Single-thread worker.
    val EXECUTOR: ExecutorService = Executors.newSingleThreadExecutor(NamedThreadFactory(18))

    /**
     * The checks run in order: no link beats everything, then a running service, then an unasked
     * prepare. For example, a set link, not running, prepareSucceeded false and hasStoredConfig
     * true gives CONNECT.
     */
    fun decideStartAction(
        lastSelectedLink: String?,
        isRunning: Boolean,
        prepareSucceeded: Boolean?,
        hasStoredConfig: Boolean,
    ): StartOutcome = when {
        lastSelectedLink.isNullOrBlank() -> StartOutcome.NOTHING_SELECTED
        isRunning -> StartOutcome.ALREADY_RUNNING
        prepareSucceeded == null -> StartOutcome.PREPARE
        prepareSucceeded || hasStoredConfig -> StartOutcome.CONNECT
        else -> StartOutcome.NO_CONFIG
    }

    /** The label in the language chosen in the app settings, else in the default one. */
    fun getLocalizedLabel(context: Context): String = runCatching {
        val lang = LanguageSettings.getCurrentOption(context)
        // The configuration is copied so the context's own resources stay unchanged. Any failure,
        // including in reading the language setting, falls back to the context's default string.
        val config = Configuration(context.resources.configuration).apply {
            setLocale(Locale(lang.languageCode, lang.countryCode))
        }
        context.createConfigurationContext(config)
            .getString(R.string.vpn_notification_active_title)
    }.getOrElse { context.getString(R.string.vpn_notification_active_title) }
}
