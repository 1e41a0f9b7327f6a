/*
 * Looks up a display string for a language code and key, using a fixed in-code table for the two
 * keys in supportedKeys and LanSharingStrings.translate for everything else. localize lowercases
 * the code with Locale.ROOT and keeps its first two characters. It then picks that language's
 * table, or the English one, and reads the key from it. The table is consulted only when
 * useOverrides is true and the key is listed in supportedKeys; all other calls go to translate
 * with the language code exactly as passed.
 */
package app.dodo.dalnetro.settings

import java.util.Locale

object LocalizedStrings {
    /**
     * Only keys in this set are looked up in translationTable. A key added to the table but not
     * here is never read from it, so both must change together.
     */
    val supportedKeys: Set<String> = setOf("lanSharingSub", "lanSharingIntro")

    /**
     * Outer keys are lowercase two-letter codes, matching the form localize builds, so an entry
     * such as "zh-CN" would never be hit. Every inner map carries both supportedKeys entries. The
     * "en" entry must stay, because getValue("en") throws NoSuchElementException when it is
     * absent.
     */
    val translationTable: Map<String, Map<String, String>> = mapOf(
        Pair(
            "en",
            mapOf(
                Pair(
                    "lanSharingSub",
                    "Other devices go online through this TV's VPN.",
                ),
                Pair(
                    "lanSharingIntro",
                    "While the VPN is on, this TV works as a proxy for devices on the same " +
                        "network: a phone, a console, a computer. Enter the address and the " +
                        "port below in their proxy settings.",
                ),
            ),
        ),
        Pair(
            "ru",
            mapOf(
                Pair(
                    "lanSharingSub",
                    "\u0414\u0440\u0443\u0433\u0438\u0435 \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u0430 \u0432\u044b\u0445\u043e\u0434\u044f\u0442 \u0432 \u0438\u043d\u0442\u0435\u0440\u043d\u0435\u0442 \u0447\u0435\u0440\u0435\u0437 VPN \u044d\u0442\u043e\u0433\u043e \u0442\u0435\u043b\u0435\u0432\u0438\u0437\u043e\u0440\u0430.",
                ),
                Pair(
                    "lanSharingIntro",
                    "\u041f\u043e\u043a\u0430 VPN \u0432\u043a\u043b\u044e\u0447\u0451\u043d, \u0442\u0435\u043b\u0435\u0432\u0438\u0437\u043e\u0440 \u0440\u0430\u0431\u043e\u0442\u0430\u0435\u0442 \u043a\u0430\u043a \u043f\u0440\u043e\u043a\u0441\u0438 \u0434\u043b\u044f \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432 \u0432 \u0442\u043e\u0439 \u0436\u0435 \u0441\u0435\u0442\u0438: \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u0430, \u043f\u0440\u0438\u0441\u0442\u0430\u0432\u043a\u0438, \u043a\u043e\u043c\u043f\u044c\u044e\u0442\u0435\u0440\u0430. \u0423\u043a\u0430\u0436\u0438\u0442\u0435 \u043d\u0430 \u043d\u0438\u0445 \u0430\u0434\u0440\u0435\u0441 \u0438 \u043f\u043e\u0440\u0442 \u043d\u0438\u0436\u0435 \u0432 \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0430\u0445 \u043f\u0440\u043e\u043a\u0441\u0438.",
                ),
            ),
        ),
        Pair(
            "fa",
            mapOf(
                Pair(
                    "lanSharingSub",
                    "\u062f\u0633\u062a\u06af\u0627\u0647\u200c\u0647\u0627\u06cc \u062f\u06cc\u06af\u0631 \u0627\u0632 \u0631\u0627\u0647 VPN \u0627\u06cc\u0646 \u062a\u0644\u0648\u06cc\u0632\u06cc\u0648\u0646 \u0628\u0647 \u0627\u06cc\u0646\u062a\u0631\u0646\u062a \u0648\u0635\u0644 \u0645\u06cc\u200c\u0634\u0648\u0646\u062f.",
                ),
                Pair(
                    "lanSharingIntro",
                    "\u062a\u0627 \u0648\u0642\u062a\u06cc VPN \u0631\u0648\u0634\u0646 \u0627\u0633\u062a\u060c \u0627\u06cc\u0646 \u062a\u0644\u0648\u06cc\u0632\u06cc\u0648\u0646 \u0628\u0631\u0627\u06cc \u062f\u0633\u062a\u06af\u0627\u0647\u200c\u0647\u0627\u06cc \u0647\u0645\u0627\u0646 \u0634\u0628\u06a9\u0647 \u0645\u062b\u0644 \u06af\u0648\u0634\u06cc\u060c \u06a9\u0646\u0633\u0648\u0644 \u0648 \u0631\u0627\u06cc\u0627\u0646\u0647 \u067e\u0631\u0627\u06a9\u0633\u06cc \u0627\u0633\u062a. \u0646\u0634\u0627\u0646\u06cc \u0648 \u062f\u0631\u06af\u0627\u0647 \u0632\u06cc\u0631 \u0631\u0627 \u062f\u0631 \u062a\u0646\u0638\u06cc\u0645\u0627\u062a \u067e\u0631\u0627\u06a9\u0633\u06cc \u0622\u0646\u200c\u0647\u0627 \u0648\u0627\u0631\u062f \u06a9\u0646\u06cc\u062f.",
                ),
            ),
        ),
        Pair(
            "zh",
            mapOf(
                Pair(
                    "lanSharingSub",
                    "\u5176\u4ed6\u8bbe\u5907\u901a\u8fc7\u8fd9\u53f0\u7535\u89c6\u7684 VPN \u4e0a\u7f51\u3002",
                ),
                Pair(
                    "lanSharingIntro",
                    "VPN \u5f00\u542f\u65f6\uff0c\u8fd9\u53f0\u7535\u89c6\u53ef\u4f5c\u4e3a\u540c\u4e00\u7f51\u7edc\u4e0b\u8bbe\u5907\uff08\u624b\u673a\u3001\u6e38\u620f\u673a\u3001\u7535\u8111\uff09\u7684\u4ee3\u7406\u3002\u8bf7\u5728\u8fd9\u4e9b\u8bbe\u5907\u7684\u4ee3\u7406\u8bbe\u7f6e\u4e2d\u586b\u5199\u4e0b\u9762\u7684\u5730\u5740\u548c\u7aef\u53e3\u3002",
                ),
            ),
        ),
        Pair(
            "ar",
            mapOf(
                Pair(
                    "lanSharingSub",
                    "\u062a\u062a\u0635\u0644 \u0627\u0644\u0623\u062c\u0647\u0632\u0629 \u0627\u0644\u0623\u062e\u0631\u0649 \u0628\u0627\u0644\u0625\u0646\u062a\u0631\u0646\u062a \u0639\u0628\u0631 VPN \u0647\u0630\u0627 \u0627\u0644\u062a\u0644\u0641\u0627\u0632.",
                ),
                Pair(
                    "lanSharingIntro",
                    "\u0645\u0627 \u062f\u0627\u0645 VPN \u064a\u0639\u0645\u0644\u060c \u064a\u0635\u0628\u062d \u0647\u0630\u0627 \u0627\u0644\u062a\u0644\u0641\u0627\u0632 \u0648\u0633\u064a\u0637\u064b\u0627 \u0644\u0644\u0623\u062c\u0647\u0632\u0629 \u0639\u0644\u0649 \u0627\u0644\u0634\u0628\u0643\u0629 \u0646\u0641\u0633\u0647\u0627: \u0627\u0644\u0647\u0627\u062a\u0641\u060c \u0645\u0646\u0635\u0629 \u0627\u0644\u0623\u0644\u0639\u0627\u0628\u060c \u0627\u0644\u062d\u0627\u0633\u0648\u0628. \u0623\u062f\u062e\u0644 \u0627\u0644\u0639\u0646\u0648\u0627\u0646 \u0648\u0627\u0644\u0645\u0646\u0641\u0630 \u0623\u062f\u0646\u0627\u0647 \u0641\u064a \u0625\u0639\u062f\u0627\u062f\u0627\u062a \u0627\u0644\u0648\u0633\u064a\u0637 \u0644\u062f\u064a\u0647\u0627.",
                ),
            ),
        ),
        Pair(
            "vi",
            mapOf(
                Pair(
                    "lanSharingSub",
                    "Thi\u1ebft b\u1ecb kh\u00e1c truy c\u1eadp internet qua VPN c\u1ee7a TV n\u00e0y.",
                ),
                Pair(
                    "lanSharingIntro",
                    "Khi VPN \u0111ang b\u1eadt, TV n\u00e0y l\u00e0 proxy cho c\u00e1c thi\u1ebft b\u1ecb c\u00f9ng m\u1ea1ng: \u0111i\u1ec7n tho\u1ea1i, m\u00e1y ch\u01a1i game, m\u00e1y t\u00ednh. Nh\u1eadp \u0111\u1ecba ch\u1ec9 v\u00e0 c\u1ed5ng b\u00ean d\u01b0\u1edbi v\u00e0o ph\u1ea7n c\u00e0i \u0111\u1eb7t proxy c\u1ee7a ch\u00fang.",
                ),
            ),
        ),
    )

    /**
     * With useOverrides false, even supported keys go to LanSharingStrings.translate, so callers
     * can turn off the table per call.
     */
    fun localize(
        languageCode: String,
        key: String?,
        useOverrides: Boolean,
    ): String {
        // A null key is never an element of supportedKeys, so it skips the table and reaches
        // translate.
        if (useOverrides && key in supportedKeys) {
            // For example, "RU" gives "ru" and "zh-TW" gives "zh". "pt-BR" gives "pt", which has
            // no table, so it reads English. A one-letter code such as "e" is kept whole and has
            // no table either.
            val lang = languageCode.lowercase(Locale.ROOT).take(2)
            // An unknown language uses the English table; a missing key falls back to the general strings
            val text = (translationTable[lang] ?: translationTable.getValue("en"))[key]
                ?: return LanSharingStrings.translate(languageCode, key)
            return text
        }
        // translate receives the original languageCode, not the two-letter lowercase form used for
        // the table.
        return LanSharingStrings.translate(languageCode, key)
    }
}
