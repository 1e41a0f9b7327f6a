package app.subscription

/**
 * Объявление провайдера.
 */
data class ProviderNotice(
    val kind: NoticeKind,
    val style: Tint,
    val text: String,
    val buttonText: String? = null,
    val buttonUrl: String? = null,
    val backgroundHex: String? = null,
    val textHex: String? = null,
    val buttonHex: String? = null,
    val buttonTextHex: String? = null,
)
