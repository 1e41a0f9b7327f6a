/*
 * Builds section URLs from host and tag, or renders an info row, depending on kind. Kinds 0 to 2
 * take a string and a string list, pass them to HttpTransport.buildContentUrl, strip a /feed
 * suffix through StringUtils.stripSuffix, and append /service, /layout or /network. Any other kind
 * treats its first argument as the Composer and draws HomeCards.InfoRow.
 */
package app.layout


internal class FeedUrlBuilder private constructor(val kind: Int, val host: String, val tag: String) : Function2<Any?, Any?, Any?> {
    @Suppress("UNUSED_PARAMETER")
    constructor(host: String, changed: Int, tag: String) : this(3, host, tag)

    @Suppress("UNUSED_PARAMETER")
    constructor(host: String, tag: String, kind: Int, marker: Byte) : this(kind, host, tag)

    override fun invoke(first: Any?, second: Any?): Any {
        when (kind) {
    0 -> {
        val base = PublicContentClient.buildContentUrl(host, tag, null, null, first as String, second as List<String>)
        return "${base.removeSuffix("/feed")}/service"
    }
    1 -> {
        val base = PublicContentClient.buildContentUrl(host, tag, null, null, first as String, second as List<String>)
        return "${base.removeSuffix("/feed")}/layout"
    }
    2 -> {
        val base = PublicContentClient.buildContentUrl(host, tag, null, null, first as String, second as List<String>)
        return "${base.removeSuffix("/feed")}/network"
    }
    // The other kind replays the classic home's HomeCards.InfoRow, which is not in the build.
    else -> throw IllegalArgumentException("kind $kind")
        }
    }
}
