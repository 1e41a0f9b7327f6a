/*
 * Provides the user-facing text for a key offer dialog and for key expiry notifications, from a
 * fixed in-memory table keyed first by a two-letter language code and then by a message key. Each
 * call to localize resolves one string. Every language table defines the same eight message keys,
 * so the English table can act as a complete fallback. The returned strings are templates: tokens
 * such as @provider, @address, @name and @days stay in place for the caller to replace, because
 * localize does no substitution. Nothing is mutable, and calls can come in any order.
 */
package actions2

/**
 * Kotlin objects are initialized once, on first access, with thread-safe class initialization, so
 * the table is built a single time and then shared by every caller without locking.
 */
object LocalizedStrings {

    private val translations: Map<String, Map<String, String>> = mapOf(
        "en" to mapOf(
            "providerOfferTitle" to "Key offer",
            "providerOfferMessage" to "@provider offers to add a key:\n@address\n\nAdd it to DoDo?",
            "add" to "Add",
            "cancel" to "Cancel",
            "notifyKeyExpireTitle" to "Key expiring soon",
            "notifyKeyExpireDaysBody" to "The \u201c@name\u201d key expires in @days day(s). Renew it to keep access.",
            "notifyKeyExpireTodayBody" to "The \u201c@name\u201d key expires today. Renew it to keep access.",
            "notifyKeyExpiredBody" to "The \u201c@name\u201d key has expired. Renew it to restore access."
        ),
        "ru" to mapOf(
            "providerOfferTitle" to "\u041f\u0440\u0435\u0434\u043b\u043e\u0436\u0435\u043d\u0438\u0435 \u043a\u043b\u044e\u0447\u0430",
            "providerOfferMessage" to "@provider \u043f\u0440\u0435\u0434\u043b\u0430\u0433\u0430\u0435\u0442 \u0434\u043e\u0431\u0430\u0432\u0438\u0442\u044c \u043a\u043b\u044e\u0447:\n@address\n\n\u0414\u043e\u0431\u0430\u0432\u0438\u0442\u044c \u0435\u0433\u043e \u0432 DoDo?",
            "add" to "\u0414\u043e\u0431\u0430\u0432\u0438\u0442\u044c",
            "cancel" to "\u041e\u0442\u043c\u0435\u043d\u0430",
            "notifyKeyExpireTitle" to "\u041a\u043b\u044e\u0447 \u0441\u043a\u043e\u0440\u043e \u0437\u0430\u043a\u043e\u043d\u0447\u0438\u0442\u0441\u044f",
            "notifyKeyExpireDaysBody" to "\u041a\u043b\u044e\u0447 \u00ab@name\u00bb \u0437\u0430\u043a\u043e\u043d\u0447\u0438\u0442\u0441\u044f \u0447\u0435\u0440\u0435\u0437 @days \u0434\u043d. \u041f\u0440\u043e\u0434\u043b\u0438\u0442\u0435 \u0435\u0433\u043e, \u0447\u0442\u043e\u0431\u044b \u0441\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c \u0434\u043e\u0441\u0442\u0443\u043f.",
            "notifyKeyExpireTodayBody" to "\u041a\u043b\u044e\u0447 \u00ab@name\u00bb \u0437\u0430\u043a\u043e\u043d\u0447\u0438\u0442\u0441\u044f \u0441\u0435\u0433\u043e\u0434\u043d\u044f. \u041f\u0440\u043e\u0434\u043b\u0438\u0442\u0435 \u0435\u0433\u043e, \u0447\u0442\u043e\u0431\u044b \u0441\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c \u0434\u043e\u0441\u0442\u0443\u043f.",
            "notifyKeyExpiredBody" to "\u0421\u0440\u043e\u043a \u043a\u043b\u044e\u0447\u0430 \u00ab@name\u00bb \u0437\u0430\u043a\u043e\u043d\u0447\u0438\u043b\u0441\u044f. \u041f\u0440\u043e\u0434\u043b\u0438\u0442\u0435 \u0435\u0433\u043e, \u0447\u0442\u043e\u0431\u044b \u0432\u0435\u0440\u043d\u0443\u0442\u044c \u0434\u043e\u0441\u0442\u0443\u043f."
        ),
        "fa" to mapOf(
            "providerOfferTitle" to "\u067e\u06cc\u0634\u0646\u0647\u0627\u062f \u06a9\u0644\u06cc\u062f",
            "providerOfferMessage" to "@provider \u067e\u06cc\u0634\u0646\u0647\u0627\u062f \u0645\u06cc\u200c\u06a9\u0646\u062f \u0627\u06cc\u0646 \u06a9\u0644\u06cc\u062f \u0631\u0627 \u0627\u0636\u0627\u0641\u0647 \u06a9\u0646\u06cc\u062f:\n@address\n\n\u0628\u0647 DoDo \u0627\u0636\u0627\u0641\u0647 \u0634\u0648\u062f\u061f",
            "add" to "\u0627\u0641\u0632\u0648\u062f\u0646",
            "cancel" to "\u0627\u0646\u0635\u0631\u0627\u0641",
            "notifyKeyExpireTitle" to "\u0627\u0639\u062a\u0628\u0627\u0631 \u06a9\u0644\u06cc\u062f \u0631\u0648 \u0628\u0647 \u067e\u0627\u06cc\u0627\u0646 \u0627\u0633\u062a",
            "notifyKeyExpireDaysBody" to "\u06a9\u0644\u06cc\u062f \u00ab@name\u00bb \u062a\u0627 @days \u0631\u0648\u0632 \u062f\u06cc\u06af\u0631 \u0645\u0646\u0642\u0636\u06cc \u0645\u06cc\u200c\u0634\u0648\u062f. \u0628\u0631\u0627\u06cc \u062d\u0641\u0638 \u062f\u0633\u062a\u0631\u0633\u06cc \u0622\u0646 \u0631\u0627 \u062a\u0645\u062f\u06cc\u062f \u06a9\u0646\u06cc\u062f.",
            "notifyKeyExpireTodayBody" to "\u06a9\u0644\u06cc\u062f \u00ab@name\u00bb \u0627\u0645\u0631\u0648\u0632 \u0645\u0646\u0642\u0636\u06cc \u0645\u06cc\u200c\u0634\u0648\u062f. \u0628\u0631\u0627\u06cc \u062d\u0641\u0638 \u062f\u0633\u062a\u0631\u0633\u06cc \u0622\u0646 \u0631\u0627 \u062a\u0645\u062f\u06cc\u062f \u06a9\u0646\u06cc\u062f.",
            "notifyKeyExpiredBody" to "\u0627\u0639\u062a\u0628\u0627\u0631 \u06a9\u0644\u06cc\u062f \u00ab@name\u00bb \u0628\u0647 \u067e\u0627\u06cc\u0627\u0646 \u0631\u0633\u06cc\u062f\u0647 \u0627\u0633\u062a. \u0628\u0631\u0627\u06cc \u0628\u0627\u0632\u06af\u0631\u062f\u0627\u0646\u062f\u0646 \u062f\u0633\u062a\u0631\u0633\u06cc \u0622\u0646 \u0631\u0627 \u062a\u0645\u062f\u06cc\u062f \u06a9\u0646\u06cc\u062f."
        ),
        "zh" to mapOf(
            "providerOfferTitle" to "\u5bc6\u94a5\u9080\u8bf7",
            "providerOfferMessage" to "@provider \u9080\u8bf7\u4f60\u6dfb\u52a0\u5bc6\u94a5\uff1a\n@address\n\n\u8981\u6dfb\u52a0\u5230 DoDo \u5417\uff1f",
            "add" to "\u6dfb\u52a0",
            "cancel" to "\u53d6\u6d88",
            "notifyKeyExpireTitle" to "\u5bc6\u94a5\u5373\u5c06\u5230\u671f",
            "notifyKeyExpireDaysBody" to "\u5bc6\u94a5\u201c@name\u201d\u5c06\u5728 @days \u5929\u540e\u5230\u671f\uff0c\u8bf7\u7eed\u8d39\u4ee5\u4fdd\u6301\u8bbf\u95ee\u3002",
            "notifyKeyExpireTodayBody" to "\u5bc6\u94a5\u201c@name\u201d\u4eca\u5929\u5230\u671f\uff0c\u8bf7\u7eed\u8d39\u4ee5\u4fdd\u6301\u8bbf\u95ee\u3002",
            "notifyKeyExpiredBody" to "\u5bc6\u94a5\u201c@name\u201d\u5df2\u5230\u671f\uff0c\u8bf7\u7eed\u8d39\u4ee5\u6062\u590d\u8bbf\u95ee\u3002"
        ),
        "ar" to mapOf(
            "providerOfferTitle" to "\u0639\u0631\u0636 \u0645\u0641\u062a\u0627\u062d",
            "providerOfferMessage" to "\u064a\u0639\u0631\u0636 @provider \u0625\u0636\u0627\u0641\u0629 \u0645\u0641\u062a\u0627\u062d:\n@address\n\n\u0647\u0644 \u062a\u0631\u064a\u062f \u0625\u0636\u0627\u0641\u062a\u0647 \u0625\u0644\u0649 DoDo\u061f",
            "add" to "\u0625\u0636\u0627\u0641\u0629",
            "cancel" to "\u0625\u0644\u063a\u0627\u0621",
            "notifyKeyExpireTitle" to "\u0627\u0644\u0645\u0641\u062a\u0627\u062d \u0639\u0644\u0649 \u0648\u0634\u0643 \u0627\u0644\u0627\u0646\u062a\u0647\u0627\u0621",
            "notifyKeyExpireDaysBody" to "\u064a\u0646\u062a\u0647\u064a \u0627\u0644\u0645\u0641\u062a\u0627\u062d \u00ab@name\u00bb \u062e\u0644\u0627\u0644 @days \u064a\u0648\u0645. \u0642\u0645 \u0628\u062a\u062c\u062f\u064a\u062f\u0647 \u0644\u0644\u062d\u0641\u0627\u0638 \u0639\u0644\u0649 \u0627\u0644\u0648\u0635\u0648\u0644.",
            "notifyKeyExpireTodayBody" to "\u064a\u0646\u062a\u0647\u064a \u0627\u0644\u0645\u0641\u062a\u0627\u062d \u00ab@name\u00bb \u0627\u0644\u064a\u0648\u0645. \u0642\u0645 \u0628\u062a\u062c\u062f\u064a\u062f\u0647 \u0644\u0644\u062d\u0641\u0627\u0638 \u0639\u0644\u0649 \u0627\u0644\u0648\u0635\u0648\u0644.",
            "notifyKeyExpiredBody" to "\u0627\u0646\u062a\u0647\u062a \u0635\u0644\u0627\u062d\u064a\u0629 \u0627\u0644\u0645\u0641\u062a\u0627\u062d \u00ab@name\u00bb. \u0642\u0645 \u0628\u062a\u062c\u062f\u064a\u062f\u0647 \u0644\u0627\u0633\u062a\u0639\u0627\u062f\u0629 \u0627\u0644\u0648\u0635\u0648\u0644."
        ),
        "vi" to mapOf(
            "providerOfferTitle" to "\u0110\u1ec1 ngh\u1ecb kh\u00f3a",
            "providerOfferMessage" to "@provider \u0111\u1ec1 ngh\u1ecb th\u00eam kh\u00f3a:\n@address\n\nTh\u00eam v\u00e0o DoDo?",
            "add" to "Th\u00eam",
            "cancel" to "H\u1ee7y",
            "notifyKeyExpireTitle" to "Key s\u1eafp h\u1ebft h\u1ea1n",
            "notifyKeyExpireDaysBody" to "Key \u201c@name\u201d s\u1ebd h\u1ebft h\u1ea1n sau @days ng\u00e0y. H\u00e3y gia h\u1ea1n \u0111\u1ec3 duy tr\u00ec quy\u1ec1n truy c\u1eadp.",
            "notifyKeyExpireTodayBody" to "Key \u201c@name\u201d h\u1ebft h\u1ea1n h\u00f4m nay. H\u00e3y gia h\u1ea1n \u0111\u1ec3 duy tr\u00ec quy\u1ec1n truy c\u1eadp.",
            "notifyKeyExpiredBody" to "Key \u201c@name\u201d \u0111\u00e3 h\u1ebft h\u1ea1n. H\u00e3y gia h\u1ea1n \u0111\u1ec3 kh\u00f4i ph\u1ee5c quy\u1ec1n truy c\u1eadp."
        )
    )

    // Looks up by the first two letters of the language code, falling back to English and then to the key itself.
    fun localize(languageCode: String, key: String): String {
        // Region and script suffixes are dropped. "en-US" and "EN_gb" both become "en", and
        // "zh-Hant-TW" becomes "zh". A code shorter than two letters, such as "e", stays as it is
        // and never matches a table. Kotlin's lowercase() uses the invariant locale, so the device
        // locale cannot change the result.
        val normalized = languageCode.lowercase().take(2)
        // An unsupported language such as "de", or "pt-BR" after it is cut to "pt", gets the
        // English table. getValue throws if "en" is missing, so the English entry must stay in the
        // map for this line, and the next one, to be safe from exceptions.
        val table = translations[normalized] ?: translations.getValue("en")
        // Each key falls back in two steps. For "ru" with "add", the Russian entry is returned. A
        // key defined only in English would come from the English table. A key found nowhere, such
        // as "retry", is returned verbatim as "retry", which leaves the missing text visible on
        // screen instead of causing a crash. The result is therefore never null.
        return table[key] ?: translations.getValue("en")[key] ?: key
    }
}
