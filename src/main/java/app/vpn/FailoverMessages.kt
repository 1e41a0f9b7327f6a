/*
 * Holds fixed failover status texts in English and Russian, keyed by the same message keys, and
 * picks one text per key and language tag.
 */
package app.vpn

internal object FailoverMessages {

    val English: Map<String, String> = mapOf(
        "failoverStatusDrop" to "The server is unavailable. Switching to a backup…",
        "failoverStatusNoInternet" to "The tunnel has no internet access. Switching to a backup…",
        "failoverNoBackup" to "No working backup server found",
        "failoverSwitched" to "Switched to a backup server",
    )

    val Russian: Map<String, String> = mapOf(
        "failoverStatusDrop" to "Сервер недоступен. Переключаюсь на запасной…",
        "failoverStatusNoInternet" to "Через туннель нет интернета. Переключаюсь на запасной…",
        "failoverNoBackup" to "Рабочий запасной сервер не найден",
        "failoverSwitched" to "Переключено на запасной сервер",
    )

    /**
     * Any tag that starts with "ru" in any case, such as "ru-RU", gets Russian; all other tags get
     * English. A key missing from both maps comes back unchanged, so the result is never null.
     */
    fun localize(languageTag: String, key: String): String {
        val lang = languageTag.lowercase()
        val localized = when {
            lang.startsWith("ru") -> Russian[key]
            else -> null
        }
        return localized ?: English[key] ?: key
    }
}
