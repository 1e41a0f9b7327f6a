/*
 * A provider's public content feed as PublicContentClient.parseContent checked it: the provider
 * id and host it was asked for, the branding, when it was generated and until when it may be
 * shown, and its stories. Written from its caller (parseContent) and the story viewer's readers.
 */
package app.layout

import app.subscription.Timestamp

class CacheEntry(
    val providerId: String,
    val host: String,
    val branding: ProviderBranding,
    val generatedAt: Timestamp,
    val expiresAt: Timestamp,
    val stories: List<ProviderStory>,
)
