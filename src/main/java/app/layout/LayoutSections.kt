/*
 * The home blocks of a layout that carry one value: the connect control's options, an
 * announcement (text, optional link, tone), a banner and a link button.
 */
package app.layout

data class ConnectSection(val options: ConnectOptions) : Section("connect")

data class AnnouncementSection(val text: String, val link: String?, val tone: AnnouncementTone) : Section("announcement")

internal data class BannerSection(val banner: Banner) : Section("banner")

data class LinkButtonSection(val button: LinkButton) : Section("link_button")
