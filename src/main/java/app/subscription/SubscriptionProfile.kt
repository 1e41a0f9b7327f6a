/*
 * Holds one loaded subscription and turns it into a string through toJson, which builds
 * insertion-ordered maps and passes them to appendDartObject. The constructor stores its arguments
 * as given. copy builds a new profile, putting the required links into a fresh LinkedHashSet and
 * passing the interval through normalizeUpdateIntervalHours. toJson always writes the core fields
 * and the provider-profile and contact keys, and adds each versioned block only when its source
 * value is present or non-empty. The companion holds shared regexes and a list of expiry key
 * spellings.
 */
package app.subscription

import dns.ServerAddressBootstrap
import subscription.SubscriptionInfo

/**
 * Every property is a val. Optional ones default to null or to an empty collection, which is the
 * state toJson treats as absent and leaves out.
 */
class SubscriptionProfile(
    val id: String,
    val isFound: Boolean = true,
    val user: SubscriptionInfo,
    val links: List<String>,
    val subscriptionUrl: String,
    val providerProfile: ProviderInfo? = null,
    val supportUrl: String? = null,
    val profileWebPageUrl: String? = null,
    val serviceName: String? = null,
    val announcement: String? = null,
    val androidRoutingInput: String? = null,
    val androidAutoroutingUrl: String? = null,
    val providerBindingHint: DeviceId? = null,
    val providerLink: DeviceId? = null,
    val providerRuntimeConfigs: Map<String, Any?> = emptyMap(),
    val uriMaskingRuntimeConfigs: Map<String, Any?> = emptyMap(),
    val serverAddressBootstrap: ServerAddressBootstrap? = null,
    val migrationHistoryDigests: List<String> = emptyList(),
    val requiredProviderRuntimeLinks: Set<String> = emptySet(),
    val updateIntervalHours: Int? = null,
    val lastUpdatedAt: Timestamp? = null,
    val protectedSubscriptionLink: String? = null,
    val requiresAgeResponse: Boolean = false,
    val subscriptionFallbacks: List<ConfigSource> = emptyList(),
    val subscriptionMove: HostConfig? = null,
    val providerDirectives: Map<String, Any?> = emptyMap(),
) {
    // The required links are copied into a fresh set and the update interval is normalized again.
    fun copy(
        id: String = this.id,
        isFound: Boolean = this.isFound,
        user: SubscriptionInfo = this.user,
        links: List<String> = this.links,
        subscriptionUrl: String = this.subscriptionUrl,
        providerProfile: ProviderInfo? = this.providerProfile,
        supportUrl: String? = this.supportUrl,
        profileWebPageUrl: String? = this.profileWebPageUrl,
        serviceName: String? = this.serviceName,
        announcement: String? = this.announcement,
        androidRoutingInput: String? = this.androidRoutingInput,
        androidAutoroutingUrl: String? = this.androidAutoroutingUrl,
        providerBindingHint: DeviceId? = this.providerBindingHint,
        providerLink: DeviceId? = this.providerLink,
        providerRuntimeConfigs: Map<String, Any?> = this.providerRuntimeConfigs,
        uriMaskingRuntimeConfigs: Map<String, Any?> = this.uriMaskingRuntimeConfigs,
        serverAddressBootstrap: ServerAddressBootstrap? = this.serverAddressBootstrap,
        migrationHistoryDigests: List<String> = this.migrationHistoryDigests,
        requiredProviderRuntimeLinks: Set<String> = this.requiredProviderRuntimeLinks,
        updateIntervalHours: Int? = this.updateIntervalHours,
        lastUpdatedAt: Timestamp? = this.lastUpdatedAt,
        protectedSubscriptionLink: String? = this.protectedSubscriptionLink,
        requiresAgeResponse: Boolean = this.requiresAgeResponse,
        subscriptionFallbacks: List<ConfigSource> = this.subscriptionFallbacks,
        subscriptionMove: HostConfig? = this.subscriptionMove,
        providerDirectives: Map<String, Any?> = this.providerDirectives,
    ): SubscriptionProfile = SubscriptionProfile(
        id = id,
        isFound = isFound,
        user = user,
        links = links,
        subscriptionUrl = subscriptionUrl,
        providerProfile = providerProfile,
        supportUrl = supportUrl,
        profileWebPageUrl = profileWebPageUrl,
        serviceName = serviceName,
        announcement = announcement,
        androidRoutingInput = androidRoutingInput,
        androidAutoroutingUrl = androidAutoroutingUrl,
        providerBindingHint = providerBindingHint,
        providerLink = providerLink,
        providerRuntimeConfigs = providerRuntimeConfigs,
        uriMaskingRuntimeConfigs = uriMaskingRuntimeConfigs,
        serverAddressBootstrap = serverAddressBootstrap,
        migrationHistoryDigests = migrationHistoryDigests,
        requiredProviderRuntimeLinks = LinkedHashSet(requiredProviderRuntimeLinks),
        updateIntervalHours = normalizeUpdateIntervalHours(updateIntervalHours?.toLong()),
        lastUpdatedAt = lastUpdatedAt,
        protectedSubscriptionLink = protectedSubscriptionLink,
        requiresAgeResponse = requiresAgeResponse,
        subscriptionFallbacks = subscriptionFallbacks,
        subscriptionMove = subscriptionMove,
        providerDirectives = providerDirectives,
    )

    /**
     * Keys go into linked maps, so the output follows the order of the puts below and not the
     * order of the properties.
     */
    fun toJson(): String {
        // Pairs and triples are spread into named keys: each faq pair becomes a question/answer
        // map, and the notifications triple becomes expiryDaysBefore, trafficPercentThreshold and
        // announcementsEnabled. The announcement's publishedAt is stored as an ISO string, and
        // platforms is copied into a new list.
        val providerProfileJson = providerProfile?.let {
            linkedMapOf(
                "providerId" to it.providerId,
                "plan" to it.plan,
                "name" to it.name,
                "logoUrl" to it.logoUrl,
                "supportUrl" to it.supportUrl,
                "accentColor" to it.accentColor,
                "gradientFrom" to it.gradientFrom,
                "gradientTo" to it.gradientTo,
                "serviceStatus" to it.serviceStatus,
                "serviceMessage" to it.serviceMessage,
                "faq" to it.faq.map { question -> linkedMapOf("question" to question.first, "answer" to question.second) },
                "privacyPolicyUrl" to it.privacyPolicyUrl,
                "verified" to it.verified,
                "notifications" to it.notifications?.let { notifications -> linkedMapOf(
                    "expiryDaysBefore" to notifications.first,
                    "trafficPercentThreshold" to notifications.second,
                    "announcementsEnabled" to notifications.third,
                ) },
                "announcement" to it.announcement?.let { announcement -> linkedMapOf(
                    "id" to announcement.id,
                    "title" to announcement.title,
                    "body" to announcement.body,
                    "publishedAt" to announcement.publishedAt?.toIsoString(),
                    "platforms" to announcement.platforms?.let { platforms -> ArrayList(platforms) },
                ) },
                "updatedAt" to it.updatedAt,
                "profileUrl" to it.profileUrl,
            )
        }
        // The core keys are always present. links is copied, so later changes to the source list
        // do not reach the map.
        val json = linkedMapOf<String, Any?>(
            "id" to id,
            "isFound" to isFound,
            "user" to linkedMapOf(
                "username" to user.username,
                "expiresAt" to user.expiresAt,
                "trafficUsed" to user.trafficUsed,
                "trafficLimit" to user.trafficLimit,
                "upload" to user.upload,
                "download" to user.download,
                "total" to user.total,
            ),
            "links" to ArrayList(links),
            "subscriptionUrl" to subscriptionUrl,
        )
        // The analytics scope is written only when the link's third value equals sha256Hex of the
        // current subscriptionUrl. A link whose digest was made for another URL is dropped.
        providerLink?.takeIf {
            it.third == sha256Hex(subscriptionUrl)
        }?.let {
            json["androidProviderAnalyticsScopeV2"] = linkedMapOf(
                "providerId" to it.first,
                "origin" to "https://${it.second}",
                "sourceDigest" to it.third,
            )
        }
        // Both keys are left out when unset, and the age flag is never written as false.
        protectedSubscriptionLink?.let { json["protectedSubscriptionLinkV1"] = it }
        if (requiresAgeResponse) json["requiresAgeResponseV1"] = true
        // The first fallback always goes in the V1 key. The whole list is added under V2 only when
        // there are two or more entries. With one fallback only V1 is written; with three, V1
        // holds the first and V2 holds all three.
        val firstFallback = subscriptionFallbacks.firstOrNull()
        firstFallback?.let { json["subscriptionFallbackV1"] = it.toMap() }
        if (subscriptionFallbacks.size > 1) {
            json["subscriptionFallbacksV2"] = ArrayList(subscriptionFallbacks.map { it.toMap() })
        }
        subscriptionMove?.let { hostConfig ->
            val reportedProviderId = firstFallback?.providerId
            // This is null when the move has no name, or when the name equals the first fallback's
            // providerId.
            val renamedProviderId = hostConfig.name?.takeIf { it != reportedProviderId }
            // The block is only written when the provider id differs from the fallback's or hosts/serials are known.
            if (renamedProviderId == null && hostConfig.previousHosts.isEmpty() &&
                hostConfig.alternateHosts.isEmpty() && hostConfig.serials.isEmpty()
            ) {
                // Returning null makes the trailing let skip, so subscriptionMoveV1 is not written
                // at all.
                null
            } else {
                val moveJson = linkedMapOf<String, Any?>()
                // Once the block is written, knownProviderId is included whenever a name exists,
                // even if it matches the fallback's id. For example, a matching name with
                // non-empty previousHosts still writes it.
                hostConfig.name?.let { moveJson["knownProviderId"] = it }
                hostConfig.previousHosts.takeIf { it.isNotEmpty() }?.let { moveJson["previousHosts"] = ArrayList(it) }
                hostConfig.alternateHosts.takeIf { it.isNotEmpty() }?.let { moveJson["alternateHosts"] = ArrayList(it) }
                hostConfig.serials.takeIf { it.isNotEmpty() }?.let {
                    moveJson["serials"] = LinkedHashMap(it)
                }
                moveJson
            }
        }?.let { json["subscriptionMoveV1"] = it }
        // These five keys are written even when their values are null, unlike the optional blocks
        // around them.
        json["providerProfile"] = providerProfileJson
        json["supportUrl"] = supportUrl
        json["profileWebPageUrl"] = profileWebPageUrl
        json["serviceName"] = serviceName
        json["announcement"] = announcement
        androidRoutingInput?.let { json["androidRoutingInputV1"] = it }
        androidAutoroutingUrl?.let { json["androidAutoroutingUrlV1"] = it }
        providerBindingHint?.let {
            json["androidProviderBindingHintV1"] =
                linkedMapOf<String, Any?>("providerId" to it.first, "origin" to it.second).apply {
                    // connectorId is added only when the hint's third value is non-null. Otherwise
                    // the block has just providerId and origin.
                    it.third?.let { connectorId -> put("connectorId", connectorId) }
                }
        }
        // The interval is widened to Long before it is stored.
        updateIntervalHours?.let { json["updateIntervalHours"] = it.toLong() }
        // The timestamp is moved to UTC before it is formatted, so the stored ISO string always
        // refers to UTC.
        lastUpdatedAt?.let { json["lastUpdatedAt"] = it.toUtc().toIsoString() }
        // Both runtime-config maps are copied into new LinkedHashMaps and left out entirely when
        // empty.
        providerRuntimeConfigs.takeIf { it.isNotEmpty() }?.let {
            json["androidXrayBalancedRuntimeConfigsV1"] = LinkedHashMap(it)
        }
        uriMaskingRuntimeConfigs.takeIf { it.isNotEmpty() }?.let {
            json["androidXrayURIMaskingRuntimeConfigsV1"] = LinkedHashMap(it)
        }
        // enabled is always true here. When there is no bootstrap, the whole block is left out.
        serverAddressBootstrap?.let {
            json["androidServerAddressBootstrapV1"] = linkedMapOf(
                "enabled" to true,
                "sourceDigest" to it.sourceDigest,
                "dnsDomain" to it.dnsDomain,
                "dnsIp" to it.dnsIp,
                "invalid" to it.invalid,
            )
        }
        // The digest is worked out again from the current subscriptionUrl on every call, while the
        // previous digests are copied as stored.
        migrationHistoryDigests.takeIf { it.isNotEmpty() }?.let {
            json["androidSubscriptionMigrationHistoryV1"] = linkedMapOf(
                "sourceDigest" to migrationSourceDigest(subscriptionUrl),
                "previousSources" to ArrayList(it),
            )
        }
        // The set is written as a list in the set's iteration order.
        requiredProviderRuntimeLinks.takeIf { it.isNotEmpty() }?.let {
            json["androidRequiredFullProfileLinksV1"] = ArrayList(it)
        }
        providerDirectives.takeIf { it.isNotEmpty() }?.let {
            json["dodoProviderDirectivesV1"] = LinkedHashMap(it)
        }
        // The finished map is rendered by appendDartObject, and that text is what the method
        // returns.
        return buildString {
            appendDartObject(json)
        }
    }

    companion object {
        /**
         * Exactly 64 lowercase hex digits, with no anchors. Whether the whole string must match
         * depends on whether a caller uses matches or find.
         */
        val sha256Pattern = Regex("[0-9a-f]{64}")
        val digitsPattern = Regex("[0-9]+")
        /**
         * Covers C0 control characters except tab, line feed and carriage return, plus DEL.
         */
        val controlCharsPattern = Regex("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F\\x7F]")
        val expiryKeys = listOf(
            "expire", "expireAt", "expiry", "expiration", "expires", "expiresAt",
            "expire_at", "expired_at", "expireDate", "expiry_date", "expiration_date",
        )
        /**
         * Group 1 is the count and group 2 the unit. Short alternatives come before longer ones
         * and nothing follows the group, so "5 days" yields group 2 "d", and "10 minutes" yields
         * "m".
         */
        val durationPattern = Regex(
            "(\\d+)\\s*(d|day|days|\u0434\u043d(?:\u044f|\u0435\u0439|\u044c)?|h|hour|hours|\u0447\u0430\u0441(?:\u0430|\u043e\u0432)?|m|min|mins|minute|minutes|\u043c\u0438\u043d(?:\u0443\u0442\u0430|\u0443\u0442\u044b|\u0443\u0442)?)",
        )
    }
}
