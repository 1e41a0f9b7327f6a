/*
 * Maps a language code and a string key to UI text for the home layout screens, drawn from a fixed
 * in-memory table covering six languages. A caller passes whatever language code it holds.
 * localize folds that code to a lowercase two-letter prefix and picks that language's table, or
 * the English one if there is none. It then resolves the key, retries English if the key is
 * missing, and finally returns the key itself. Nothing is cached or changed after the table is
 * built, so lookups need no setup and no particular call order. The table is built once, when the
 * object is first accessed.
 */
package app.dodo.dalnetro.home.layout

import java.util.Locale

/**
 * A Kotlin object, so there is exactly one shared instance and callers reach localize through the
 * type name without constructing anything. Its only state is the read-only translations table,
 * which no code here modifies after initialization. To add a language, add one outer entry with a
 * lowercase two-letter key. To add a string, add its key to every inner map; otherwise the
 * languages that lack it will silently show the English text instead.
 */
object LocalizedStrings {
    private val translations: Map<String, Map<String, String>> = mapOf(

        "en" to mapOf(

            "done" to "Done",

            "layoutIntro" to "\u201c@name\u201d has its own look for the app. Watch \u2014 I'll switch it on now!",

            "layoutIntroNoName" to "Your service has its own look for the app. Watch \u2014 I'll switch it on now!",

            "layoutTapToConnect" to "Tap to connect",

            "layoutTapToDisconnect" to "Tap to disconnect",

            "layoutChangeServer" to "Change server",

            "layoutServersTab" to "Servers",

            "layoutActionRefresh" to "Update",

            "layoutActionPing" to "Ping",

            "layoutActionAuto" to "Auto",

            "layoutActionSupport" to "Support",

            "layoutActionRenew" to "Renew",

            "layoutActionWebsite" to "Website",

            "layoutServer" to "Server",

            "layoutStories" to "Stories",

            "layoutSpeedUnits" to "B/s|KB/s|MB/s|GB/s",

            "layoutPreviewTitle" to "Preview",

            "layoutPreviewNote" to "This is how people with your key will see it. Only you see this screen.",

            "layoutPreviewClose" to "Close",

            "layoutPreviewFailed" to "The preview did not open: the code has expired or there is no connection. Create a new code in the cabinet."

        ),

        "ru" to mapOf(

            "done" to "\u0413\u043e\u0442\u043e\u0432\u043e",

            "layoutIntro" to "\u0423 \u0441\u0435\u0440\u0432\u0438\u0441\u0430 \u00ab@name\u00bb \u0441\u0432\u043e\u0439 \u0432\u0438\u0434 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u044f. \u0421\u043c\u043e\u0442\u0440\u0438\u0442\u0435 \u2014 \u0441\u0435\u0439\u0447\u0430\u0441 \u0432\u043a\u043b\u044e\u0447\u0443!",

            "layoutIntroNoName" to "\u0423 \u0432\u0430\u0448\u0435\u0433\u043e \u0441\u0435\u0440\u0432\u0438\u0441\u0430 \u0441\u0432\u043e\u0439 \u0432\u0438\u0434 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u044f. \u0421\u043c\u043e\u0442\u0440\u0438\u0442\u0435 \u2014 \u0441\u0435\u0439\u0447\u0430\u0441 \u0432\u043a\u043b\u044e\u0447\u0443!",

            "layoutTapToConnect" to "\u041d\u0430\u0436\u043c\u0438\u0442\u0435, \u0447\u0442\u043e\u0431\u044b \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0438\u0442\u044c",

            "layoutTapToDisconnect" to "\u041d\u0430\u0436\u043c\u0438\u0442\u0435, \u0447\u0442\u043e\u0431\u044b \u043e\u0442\u043a\u043b\u044e\u0447\u0438\u0442\u044c",

            "layoutChangeServer" to "\u0421\u043c\u0435\u043d\u0438\u0442\u044c \u0441\u0435\u0440\u0432\u0435\u0440",

            "layoutServersTab" to "\u0421\u0435\u0440\u0432\u0435\u0440\u044b",

            "layoutActionRefresh" to "\u041e\u0431\u043d\u043e\u0432\u0438\u0442\u044c",

            "layoutActionPing" to "\u041f\u0438\u043d\u0433",

            "layoutActionAuto" to "\u0410\u0432\u0442\u043e\u0432\u044b\u0431\u043e\u0440",

            "layoutActionSupport" to "\u041f\u043e\u0434\u0434\u0435\u0440\u0436\u043a\u0430",

            "layoutActionRenew" to "\u041f\u0440\u043e\u0434\u043b\u0438\u0442\u044c",

            "layoutActionWebsite" to "\u0421\u0430\u0439\u0442",

            "layoutServer" to "\u0421\u0435\u0440\u0432\u0435\u0440",

            "layoutStories" to "\u0421\u0442\u043e\u0440\u0438\u0441",

            "layoutSpeedUnits" to "\u0411/\u0441|\u041a\u0411/\u0441|\u041c\u0411/\u0441|\u0413\u0411/\u0441",

            "layoutPreviewTitle" to "\u041f\u0440\u0435\u0434\u043f\u0440\u043e\u0441\u043c\u043e\u0442\u0440",

            "layoutPreviewNote" to "\u0422\u0430\u043a \u0443\u0432\u0438\u0434\u044f\u0442 \u043b\u044e\u0434\u0438 \u0441 \u0432\u0430\u0448\u0438\u043c \u043a\u043b\u044e\u0447\u043e\u043c. \u042d\u0442\u043e\u0442 \u044d\u043a\u0440\u0430\u043d \u0432\u0438\u0434\u0438\u0442\u0435 \u0442\u043e\u043b\u044c\u043a\u043e \u0432\u044b.",

            "layoutPreviewClose" to "\u0417\u0430\u043a\u0440\u044b\u0442\u044c",

            "layoutPreviewFailed" to "\u041f\u0440\u0435\u0434\u043f\u0440\u043e\u0441\u043c\u043e\u0442\u0440 \u043d\u0435 \u043e\u0442\u043a\u0440\u044b\u043b\u0441\u044f: \u043a\u043e\u0434 \u0443\u0441\u0442\u0430\u0440\u0435\u043b \u0438\u043b\u0438 \u043d\u0435\u0442 \u0441\u0432\u044f\u0437\u0438. \u0421\u043e\u0437\u0434\u0430\u0439\u0442\u0435 \u043d\u043e\u0432\u044b\u0439 \u043a\u043e\u0434 \u0432 \u043a\u0430\u0431\u0438\u043d\u0435\u0442\u0435."

        ),

        "fa" to mapOf(

            "done" to "\u062a\u0645\u0627\u0645",

            "layoutIntro" to "\u00ab@name\u00bb \u0638\u0627\u0647\u0631 \u0645\u062e\u0635\u0648\u0635 \u062e\u0648\u062f\u0634 \u0631\u0627 \u0628\u0631\u0627\u06cc \u0628\u0631\u0646\u0627\u0645\u0647 \u062f\u0627\u0631\u062f. \u0646\u06af\u0627\u0647 \u06a9\u0646\u06cc\u062f \u2014 \u0627\u0644\u0627\u0646 \u0631\u0648\u0634\u0646\u0634 \u0645\u06cc\u200c\u06a9\u0646\u0645!",

            "layoutIntroNoName" to "\u0633\u0631\u0648\u06cc\u0633 \u0634\u0645\u0627 \u0638\u0627\u0647\u0631 \u0645\u062e\u0635\u0648\u0635 \u062e\u0648\u062f\u0634 \u0631\u0627 \u0628\u0631\u0627\u06cc \u0628\u0631\u0646\u0627\u0645\u0647 \u062f\u0627\u0631\u062f. \u0646\u06af\u0627\u0647 \u06a9\u0646\u06cc\u062f \u2014 \u0627\u0644\u0627\u0646 \u0631\u0648\u0634\u0646\u0634 \u0645\u06cc\u200c\u06a9\u0646\u0645!",

            "layoutTapToConnect" to "\u0628\u0631\u0627\u06cc \u0627\u062a\u0635\u0627\u0644 \u0628\u0632\u0646\u06cc\u062f",

            "layoutTapToDisconnect" to "\u0628\u0631\u0627\u06cc \u0642\u0637\u0639 \u0627\u062a\u0635\u0627\u0644 \u0628\u0632\u0646\u06cc\u062f",

            "layoutChangeServer" to "\u062a\u063a\u06cc\u06cc\u0631 \u0633\u0631\u0648\u0631",

            "layoutServersTab" to "\u0633\u0631\u0648\u0631\u0647\u0627",

            "layoutActionRefresh" to "\u0628\u0647\u200c\u0631\u0648\u0632\u0631\u0633\u0627\u0646\u06cc",

            "layoutActionPing" to "\u067e\u06cc\u0646\u06af",

            "layoutActionAuto" to "\u0627\u0646\u062a\u062e\u0627\u0628 \u062e\u0648\u062f\u06a9\u0627\u0631",

            "layoutActionSupport" to "\u067e\u0634\u062a\u06cc\u0628\u0627\u0646\u06cc",

            "layoutActionRenew" to "\u062a\u0645\u062f\u06cc\u062f",

            "layoutActionWebsite" to "\u0633\u0627\u06cc\u062a",

            "layoutServer" to "\u0633\u0631\u0648\u0631",

            "layoutStories" to "\u0627\u0633\u062a\u0648\u0631\u06cc\u200c\u0647\u0627",

            "layoutSpeedUnits" to "B/s|KB/s|MB/s|GB/s",

            "layoutPreviewTitle" to "\u067e\u06cc\u0634\u200c\u0646\u0645\u0627\u06cc\u0634",

            "layoutPreviewNote" to "\u062f\u0627\u0631\u0646\u062f\u06af\u0627\u0646 \u06a9\u0644\u06cc\u062f \u0634\u0645\u0627 \u0627\u06cc\u0646\u200c\u06af\u0648\u0646\u0647 \u062e\u0648\u0627\u0647\u0646\u062f \u062f\u06cc\u062f. \u0641\u0642\u0637 \u0634\u0645\u0627 \u0627\u06cc\u0646 \u0635\u0641\u062d\u0647 \u0631\u0627 \u0645\u06cc\u200c\u0628\u06cc\u0646\u06cc\u062f.",

            "layoutPreviewClose" to "\u0628\u0633\u062a\u0646",

            "layoutPreviewFailed" to "\u067e\u06cc\u0634\u200c\u0646\u0645\u0627\u06cc\u0634 \u0628\u0627\u0632 \u0646\u0634\u062f: \u06a9\u062f \u0645\u0646\u0642\u0636\u06cc \u0634\u062f\u0647 \u06cc\u0627 \u0627\u062a\u0635\u0627\u0644 \u0628\u0631\u0642\u0631\u0627\u0631 \u0646\u06cc\u0633\u062a. \u06cc\u06a9 \u06a9\u062f \u062c\u062f\u06cc\u062f \u0628\u0633\u0627\u0632\u06cc\u062f."

        ),

        "zh" to mapOf(

            "done" to "\u5b8c\u6210",

            "layoutIntro" to "\u201c@name\u201d\u4e3a\u5e94\u7528\u51c6\u5907\u4e86\u4e13\u5c5e\u5916\u89c2\u3002\u770b\u2014\u2014\u6211\u73b0\u5728\u5c31\u4e3a\u4f60\u6253\u5f00\uff01",

            "layoutIntroNoName" to "\u4f60\u4f7f\u7528\u7684\u670d\u52a1\u4e3a\u5e94\u7528\u51c6\u5907\u4e86\u4e13\u5c5e\u5916\u89c2\u3002\u770b\u2014\u2014\u6211\u73b0\u5728\u5c31\u4e3a\u4f60\u6253\u5f00\uff01",

            "layoutTapToConnect" to "\u70b9\u6309\u8fde\u63a5",

            "layoutTapToDisconnect" to "\u70b9\u6309\u65ad\u5f00",

            "layoutChangeServer" to "\u66f4\u6362\u670d\u52a1\u5668",

            "layoutServersTab" to "\u670d\u52a1\u5668",

            "layoutActionRefresh" to "\u66f4\u65b0",

            "layoutActionPing" to "\u5ef6\u8fdf",

            "layoutActionAuto" to "\u81ea\u52a8\u9009\u62e9",

            "layoutActionSupport" to "\u5ba2\u670d",

            "layoutActionRenew" to "\u7eed\u8d39",

            "layoutActionWebsite" to "\u7f51\u7ad9",

            "layoutServer" to "\u670d\u52a1\u5668",

            "layoutStories" to "\u52a8\u6001",

            "layoutSpeedUnits" to "B/s|KB/s|MB/s|GB/s",

            "layoutPreviewTitle" to "\u9884\u89c8",

            "layoutPreviewNote" to "\u60a8\u7684\u7528\u6237\u5c06\u770b\u5230\u8fd9\u6837\u7684\u754c\u9762\u3002\u53ea\u6709\u60a8\u80fd\u770b\u5230\u6b64\u754c\u9762\u3002",

            "layoutPreviewClose" to "\u5173\u95ed",

            "layoutPreviewFailed" to "\u9884\u89c8\u672a\u80fd\u6253\u5f00\uff1a\u4ee3\u7801\u5df2\u8fc7\u671f\u6216\u6ca1\u6709\u7f51\u7edc\u3002\u8bf7\u5728\u540e\u53f0\u91cd\u65b0\u751f\u6210\u4ee3\u7801\u3002"

        ),

        "ar" to mapOf(

            "done" to "\u062a\u0645",

            "layoutIntro" to "\u0644\u062f\u0649 \u00ab@name\u00bb \u0645\u0638\u0647\u0631 \u062e\u0627\u0635 \u0644\u0644\u062a\u0637\u0628\u064a\u0642. \u0627\u0646\u0638\u0631 \u2014 \u0633\u0623\u0641\u0639\u0651\u0644\u0647 \u0627\u0644\u0622\u0646!",

            "layoutIntroNoName" to "\u0644\u062f\u0649 \u062e\u062f\u0645\u062a\u0643 \u0645\u0638\u0647\u0631 \u062e\u0627\u0635 \u0644\u0644\u062a\u0637\u0628\u064a\u0642. \u0627\u0646\u0638\u0631 \u2014 \u0633\u0623\u0641\u0639\u0651\u0644\u0647 \u0627\u0644\u0622\u0646!",

            "layoutTapToConnect" to "\u0627\u0636\u063a\u0637 \u0644\u0644\u0627\u062a\u0635\u0627\u0644",

            "layoutTapToDisconnect" to "\u0627\u0636\u063a\u0637 \u0644\u0642\u0637\u0639 \u0627\u0644\u0627\u062a\u0635\u0627\u0644",

            "layoutChangeServer" to "\u062a\u063a\u064a\u064a\u0631 \u0627\u0644\u062e\u0627\u062f\u0645",

            "layoutServersTab" to "\u0627\u0644\u062e\u0648\u0627\u062f\u0645",

            "layoutActionRefresh" to "\u062a\u062d\u062f\u064a\u062b",

            "layoutActionPing" to "\u0632\u0645\u0646 \u0627\u0644\u0627\u0633\u062a\u062c\u0627\u0628\u0629",

            "layoutActionAuto" to "\u0627\u062e\u062a\u064a\u0627\u0631 \u062a\u0644\u0642\u0627\u0626\u064a",

            "layoutActionSupport" to "\u0627\u0644\u062f\u0639\u0645",

            "layoutActionRenew" to "\u062a\u062c\u062f\u064a\u062f",

            "layoutActionWebsite" to "\u0627\u0644\u0645\u0648\u0642\u0639",

            "layoutServer" to "\u0627\u0644\u062e\u0627\u062f\u0645",

            "layoutStories" to "\u0627\u0644\u0642\u0635\u0635",

            "layoutSpeedUnits" to "B/s|KB/s|MB/s|GB/s",

            "layoutPreviewTitle" to "\u0645\u0639\u0627\u064a\u0646\u0629",

            "layoutPreviewNote" to "\u0647\u0643\u0630\u0627 \u0633\u064a\u0631\u0627\u0647\u0627 \u0645\u0646 \u0644\u062f\u064a\u0647\u0645 \u0645\u0641\u062a\u0627\u062d\u0643. \u0623\u0646\u062a \u0648\u062d\u062f\u0643 \u062a\u0631\u0649 \u0647\u0630\u0647 \u0627\u0644\u0634\u0627\u0634\u0629.",

            "layoutPreviewClose" to "\u0625\u063a\u0644\u0627\u0642",

            "layoutPreviewFailed" to "\u062a\u0639\u0630\u0651\u0631 \u0641\u062a\u062d \u0627\u0644\u0645\u0639\u0627\u064a\u0646\u0629: \u0627\u0646\u062a\u0647\u062a \u0635\u0644\u0627\u062d\u064a\u0629 \u0627\u0644\u0631\u0645\u0632 \u0623\u0648 \u0644\u0627 \u064a\u0648\u062c\u062f \u0627\u062a\u0635\u0627\u0644. \u0623\u0646\u0634\u0626 \u0631\u0645\u0632\u064b\u0627 \u062c\u062f\u064a\u062f\u064b\u0627."

        ),

        "vi" to mapOf(

            "done" to "Xong",

            "layoutIntro" to "\u201c@name\u201d c\u00f3 giao di\u1ec7n ri\u00eang cho \u1ee9ng d\u1ee5ng. Xem nh\u00e9 \u2014 m\u00ecnh b\u1eadt ngay \u0111\u00e2y!",

            "layoutIntroNoName" to "D\u1ecbch v\u1ee5 c\u1ee7a b\u1ea1n c\u00f3 giao di\u1ec7n ri\u00eang cho \u1ee9ng d\u1ee5ng. Xem nh\u00e9 \u2014 m\u00ecnh b\u1eadt ngay \u0111\u00e2y!",

            "layoutTapToConnect" to "Ch\u1ea1m \u0111\u1ec3 k\u1ebft n\u1ed1i",

            "layoutTapToDisconnect" to "Ch\u1ea1m \u0111\u1ec3 ng\u1eaft k\u1ebft n\u1ed1i",

            "layoutChangeServer" to "\u0110\u1ed5i m\u00e1y ch\u1ee7",

            "layoutServersTab" to "M\u00e1y ch\u1ee7",

            "layoutActionRefresh" to "C\u1eadp nh\u1eadt",

            "layoutActionPing" to "Ping",

            "layoutActionAuto" to "T\u1ef1 ch\u1ecdn",

            "layoutActionSupport" to "H\u1ed7 tr\u1ee3",

            "layoutActionRenew" to "Gia h\u1ea1n",

            "layoutActionWebsite" to "Trang web",

            "layoutServer" to "M\u00e1y ch\u1ee7",

            "layoutStories" to "Tin",

            "layoutSpeedUnits" to "B/s|KB/s|MB/s|GB/s",

            "layoutPreviewTitle" to "Xem tr\u01b0\u1edbc",

            "layoutPreviewNote" to "Ng\u01b0\u1eddi d\u00f9ng c\u1ee7a b\u1ea1n s\u1ebd th\u1ea5y nh\u01b0 th\u1ebf n\u00e0y. Ch\u1ec9 b\u1ea1n th\u1ea5y m\u00e0n h\u00ecnh n\u00e0y.",

            "layoutPreviewClose" to "\u0110\u00f3ng",

            "layoutPreviewFailed" to "Kh\u00f4ng m\u1edf \u0111\u01b0\u1ee3c b\u1ea3n xem tr\u01b0\u1edbc: m\u00e3 \u0111\u00e3 h\u1ebft h\u1ea1n ho\u1eb7c kh\u00f4ng c\u00f3 k\u1ebft n\u1ed1i. H\u00e3y t\u1ea1o m\u00e3 m\u1edbi."

        )

    )

    // Looks up by the two-letter language prefix, falling back to English and then to the key itself.
    fun localize(languageCode: String, key: String): String {
        val base = languageCode.lowercase(Locale.ROOT).take(2)
        // A prefix with no table, such as "pt", "", or a single "e", falls back to English here,
        // so table is never null below. For example, localize("de-DE", "done") picks the English
        // map and returns "Done", while localize("fa_IR", "layoutServer") takes the "fa" prefix
        // and uses the Persian map. Region and script suffixes are dropped, so every regional
        // variant of a language shares one table.
        val table = translations[base] ?: translations.getValue("en")
        // A key absent from the chosen table is retried in English before the lookup gives up, so
        // a language missing a string still shows English text rather than the raw key. When
        // English lacks the key too, the key comes back verbatim: localize("ru", "missingKey")
        // returns "missingKey". The function therefore never returns null and, as long as "en"
        // stays in the table, never throws. A raw key showing on screen points to a caller key
        // spelled differently from every entry above, since that is the only path that returns it.
        return table[key] ?: translations.getValue("en")[key] ?: key
    }
}
