package app.dodo.dalnetro.home

/** Header title and logo, plus stories availability flags. */
internal data class HeaderBranding(
    val title: String?,
    val logoUrl: String?,
    val storiesAvailable: Boolean,
    val storiesUnread: Boolean,
)
