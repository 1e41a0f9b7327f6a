package actions

/**
 * Texts shown by the provider selector: its caption, the provider
 * name and the change label.
 */
internal data class ProviderSelector(
    val caption: String,
    val name: String,
    val change: String,
)
