package app.network

import java.util.Locale

object TagParser {
    val TAG_PATTERN = Regex("\\[dodo:(wifi|mobile)\\]", RegexOption.IGNORE_CASE)

    fun parseTag(name: String): Pair<String, NetworkType?> {
        if (!name.contains("[dodo:", ignoreCase = true)) return name to null
        val match = TAG_PATTERN.find(name) ?: return name to null
        val cleaned = TAG_PATTERN.replace(name, " ").split(' ').filter { it.isNotEmpty() }
            .joinToString(" ")
        return cleaned to NetworkType.entries.firstOrNull { it.raw == match.groupValues[1].lowercase(Locale.ROOT) }
    }
}
