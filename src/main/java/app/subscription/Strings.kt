/*
 * Holds per-language message templates telling the user that a key moved to a new host, with a
 * {host} placeholder the caller fills in. localized picks a language table by the first two
 * lowercase letters of a locale tag, and falls back to English when that language or key is
 * missing.
 */
package app.subscription

public object Strings {
	public val translations: Map<String, Map<String, String>> =
		mapOf(
			"en" to
				mapOf(
					"subscriptionMovedTitle" to "Key address updated",
					"subscriptionMovedBody" to
						"The key has moved to a new address {host}. You don't need to do anything.",
				),
			"ru" to
				mapOf(
					"subscriptionMovedTitle" to "Адрес ключа обновлён",
					"subscriptionMovedBody" to
						"Ключ перенесён на новый адрес {host}. Ничего делать не нужно.",
				),
			"fa" to
				mapOf(
					"subscriptionMovedTitle" to "نشانی کلید به\u200cروزرسانی شد",
					"subscriptionMovedBody" to
						"کلید به نشانی جدید {host} منتقل شد. لازم نیست کاری انجام دهید.",
				),
			"zh" to
				mapOf(
					"subscriptionMovedTitle" to "密钥地址已更新",
					"subscriptionMovedBody" to
						"密钥已迁移到新地址 {host}。您无需进行任何操作。",
				),
			"ar" to
				mapOf(
					"subscriptionMovedTitle" to "تم تحديث عنوان المفتاح",
					"subscriptionMovedBody" to
						"انتقل المفتاح إلى عنوان جديد {host}. لا تحتاج إلى فعل أي شيء.",
				),
			"vi" to
				mapOf(
					"subscriptionMovedTitle" to "Đã cập nhật địa chỉ khóa",
					"subscriptionMovedBody" to
						"Khóa đã chuyển sang địa chỉ mới {host}. Bạn không cần làm gì.",
				),
		)

	// Looks up by the two-letter language prefix, falling back to English.
	public fun localized(key: String, language: String): String {
		// For example, "RU" gives "ru" and "zh-TW" gives "zh", while an unlisted tag such as
		// "de-DE" misses and falls back.
		val lang = language.lowercase().take(2)
		// getValue throws if the key is also absent from the English table, so every key must
		// exist under "en".
		return translations[lang]?.get(key) ?: translations.getValue("en").getValue(key)
	}
}
