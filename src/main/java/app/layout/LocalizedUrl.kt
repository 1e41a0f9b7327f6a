/*
 * Holds two URLs and picks one by language tag: exactly "ru" gets ruUrl, and any other tag, even
 * "ru-RU", gets defaultUrl.
 */
package app.layout

class LocalizedUrl {
    val ruUrl: String
    val defaultUrl: String

    constructor(ruUrl: String, kind: Int, defaultUrl: String) {
        this.ruUrl = ruUrl
        this.defaultUrl = defaultUrl
    }

    constructor(originalUrl: String, targetUrl: String, defaultUrl: String) {
        ruUrl = targetUrl
        this.defaultUrl = defaultUrl
    }

    fun urlFor(languageTag: String): String =
        if (languageTag == "ru") ruUrl else defaultUrl
}
