/*
 * Settings texts by language that the notification analytics switch uses
 * (settings/NotificationsScreenKt), written from that caller: the title of the dialog that confirms
 * turning notification analytics off. Russian for a Russian screen, English otherwise.
 */
package core

object SettingsTexts {
    class Text(private val russian: String, private val english: String) {
        fun forLanguage(language: String): String = if (language.lowercase().startsWith("ru")) russian else english
    }

    val analyticsStopTitle = Text("Отключить аналитику уведомлений?", "Turn off notification analytics?")
}
