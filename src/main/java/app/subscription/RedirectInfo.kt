/*
 * Holds the source plus the requested and received URLs of a redirect.
 */
package app.subscription

class RedirectInfo(
    val subscriptionSource: String,
    val requestedUrl: String,
    val receivedUrl: String
)
