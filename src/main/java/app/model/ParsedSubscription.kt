/*
 * What LinkExtractor.parseBody finds in a subscription body: the Xray profiles as link → config
 * JSON, the links in source order, and whether any Xray profile was found among them. Callers read
 * the three as first, second and third.
 */
package app.model

data class ParsedSubscription(
    val linksToConfigs: Map<String, String>,
    val directLinks: List<String>,
    val mixLinks: Boolean,
) {
    val first: Map<String, String> get() = linksToConfigs
    val second: List<String> get() = directLinks
    val third: Boolean get() = mixLinks
}
