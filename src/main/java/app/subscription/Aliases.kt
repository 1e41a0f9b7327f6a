/*
 * Names the callers use for classes that stand in the tree under another name.
 */
package app.subscription

/** The share-link splitter, called ProxyLinkParser by LinkParser and XrayConfigConverter. */
typealias ProxyLinkParser = LinkSplitter

/** The URL codec, called LinkCodec by LinkSplitter. */
internal typealias LinkCodec = UrlCodec

/** The text helpers of SubscriptionProfiles, called TextUtils2 by their callers. */
typealias TextUtils2 = SubscriptionProfiles

/** The fetch settings and limits SubscriptionFetcher runs under. */
typealias FetchContext = SubscriptionFetcher2

/** The failure codes, called FailureReason by ProviderRefusalLinks. */
typealias FailureReason = ErrorCode

/** Undecodable content, called InvalidContentException by SubscriptionFetcher. */
typealias InvalidContentException = DecodeException
