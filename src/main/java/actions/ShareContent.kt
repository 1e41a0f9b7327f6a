package actions

/**
 * Everything needed to render one side of the share-server sheet:
 * the link, the hint caption, the link title and the labels of the
 * copy button before and after copying.
 */
internal data class ShareContent(
    val url: String,
    val hint: String,
    val linkTitle: String,
    val copy: String,
    val copied: String,
)
