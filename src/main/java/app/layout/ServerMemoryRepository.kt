/*
 * Keeps a per-subscription memory of a link that a server marking caused to be appended to a
 * profile, and applies or undoes that addition. For a profile with a marking, applyMemory and
 * resolveChange both refresh the stored memory through updateKeptLinks and build a state with
 * buildSubscriptionState. When the profile lacks the state's link, they append that link and its
 * config and save the memory with addedLink set to it. resolveChange also reports removal of a
 * previously added link once it is no longer chosen, or once the marking is gone. retainMemories
 * prunes stored memories under a lock.
 */
package app.layout

import app.memory.ServerMemoryService
import app.subscription.SubscriptionProfile

internal class ServerMemoryRepository(
    val markings: SubscriptionMarkingRepository,
    val memories: ServerMemoryService
) {
    /**
     * Read once per call so that updateKeptLinks and buildSubscriptionState both see the same
     * instant, in milliseconds.
     */
    val clock: () -> Long = { System.currentTimeMillis() }

    /**
     * The memory is looked up and stored under previous.id, while links and configs come from
     * profile; without a marking the profile is returned untouched and nothing is stored.
     */
    fun applyMemory(
        previous: SubscriptionProfile,
        profile: SubscriptionProfile
    ): SubscriptionProfile {
        val id = previous.id
        // A non-null result that is not a ServiceServerMarking throws ClassCastException here.
        val marking = markings(id) as ServiceServerMarking? ?: return profile
        val time = clock()
        val originalLinks = profile.links
        val runtime = profile.providerRuntimeConfigs
        val previousState = StateMapper(runtime, 0)
        val timestamp = parseTimestamp(profile.user.timestamp)
        val memory = updateKeptLinks(
            previous = memories.memories[id],
            marking = marking,
            links = originalLinks,
            runtime = runtime,
            rawState = StateMapper(runtime, 1),
            previousState = previousState,
            timestamp = timestamp,
            nowMs = time
        )
        // Clearing addedLink means the saved memory names a link only when this call appends one.
        val block = memory.copy(addedLink = null)
        val link = "en"
        val stateMapper = StateMapper(runtime, 1)
        val state = LinkTask(runtime, block, previousState)
        val state2 = buildSubscriptionState(
            marking = marking,
            memory = block,
            originalLinks = originalLinks,
            rawState = stateMapper,
            previousState = state,
            timestamp = timestamp,
            nowMs = time,
            locale = link
        )
        var image = profile
        var value = block
        val link2 = state2.link
        // Example: links [a, b] with state link c give links [a, b, c] and addedLink c, and c's
        // config joins the runtime map only when it is non-null; a state link of a or null leaves
        // the profile as it is.
        if (link2 != null && link2 !in originalLinks) {
            val extendedLinks = originalLinks + link2
            val f = state2.linkConfig
            image = profile.copy(
                links = extendedLinks,
                providerRuntimeConfigs = if (f != null) runtime + Pair(link2, f) else runtime
            )
            val memory2 = value.copy(addedLink = link2)
            value = memory2
        }
        val memory2 = memories
        // Stored on every path past the marking check, even when nothing was appended.
        memory2.putSubscription(id, value)
        return image
    }

    /**
     * Example: with stored ids a, b and c and retained ids a and c, a and c are written back in
     * their old order; retaining a superset writes nothing, since the sizes match.
     */
    fun retainMemories(retainedIds: HashSet<String>) {
        synchronized(LOCK) {
            val memories = parseKeptLinks(
                this.memories.primary("dodo.provider-service.memory.v1") as String?
            )
            val filtered = LinkedHashMap<String, ServiceServerMemory>()
            for ((id, value) in memories) {
                if (!retainedIds.contains(id)) continue
                filtered[id] = value
            }
            if (filtered.size != memories.size) {
                this.memories.writer.write("dodo.provider-service.memory.v1", serializeKeptLinks(filtered))
            }
        }
    }

    fun resolveChange(
        data: SubscriptionProfile,
        protectedIds: HashSet<String>
    ): Change? {
        val id = data.id
        val memory = memories.memories[id]
        val originalLinks = data.links
        val runtime = data.providerRuntimeConfigs
        val marking = markings(id) as ServiceServerMarking?
        if (marking != null) {
            // Mutates the caller's set: any id that has a marking is reported as protected.
            protectedIds.add(id)
            val time = clock()
            val previousState = StateMapper(runtime, 2)
            val timestamp = parseTimestamp(data.user.timestamp)
            var value = updateKeptLinks(
                previous = memory,
                marking = marking,
                links = originalLinks,
                runtime = runtime,
                rawState = StateMapper(runtime, 1),
                previousState = previousState,
                timestamp = timestamp,
                nowMs = time
            )
            val link = "en"
            val stateMapper = StateMapper(runtime, 1)
            val state = LinkTask(value, runtime, previousState, 0)
            val state2 = buildSubscriptionState(
                marking = marking,
                memory = value,
                originalLinks = originalLinks,
                rawState = stateMapper,
                previousState = state,
                timestamp = timestamp,
                nowMs = time,
                locale = link
            )
            var impliedChange: Change? = null
            var image = data
            val link2 = state2.link
            val previousChange = value.addedLink
            if (link2 != null && link2 !in originalLinks) {
                val removedLink = if (previousChange != null && previousChange in originalLinks) previousChange else null
                if (removedLink != null) {
                    image = withoutLink(data, originalLinks, runtime, removedLink)
                }
                val extendedLinks = image.links + link2
                val f = state2.linkConfig
                image = image.copy(
                    links = extendedLinks,
                    providerRuntimeConfigs = if (f != null) image.providerRuntimeConfigs + Pair(link2, f) else image.providerRuntimeConfigs
                )
                // A null second argument means nothing was removed and this link was only
                // appended.
                impliedChange = Change(image, removedLink)
                val memory2 = value.copy(addedLink = link2)
                value = memory2
            } else if (previousChange == null || link2 == previousChange) {
                impliedChange = null
                val memory2 = memories
                memory2.putSubscription(id, value)
                return impliedChange
            } else {
                if (previousChange !in originalLinks) {
                    impliedChange = null
                } else {
                    // A link is never removed when it is the only one left. Example: links [a, x]
                    // with previous addedLink x and no state link give a profile with links [a]
                    // and removed link x.
                    if (originalLinks.size <= 1) {
                        impliedChange = null
                    } else {
                        val reduced = withoutLink(
                            data = data,
                            links = originalLinks,
                            runtime = runtime,
                            link = previousChange
                        )
                        impliedChange = Change(reduced, previousChange)
                    }
                }
                // addedLink is cleared even when no removal is reported, so the same link is not
                // offered for removal again.
                val memory2 = value.copy(addedLink = null)
                value = memory2
            }
            val memory2 = memories
            memory2.putSubscription(id, value)
            return impliedChange
        }
        // Without a marking the memory is read but never rewritten; the previously added link is
        // offered for removal only while it is still present and is not the sole link.
        if (memory == null || memory.addedLink == null || memory.addedLink !in originalLinks || originalLinks.size <= 1) {
            return null
        }
        return Change(
            image = withoutLink(
                data = data,
                links = originalLinks,
                runtime = runtime,
                link = memory.addedLink
            ),
            impliedChange = memory.addedLink
        )
    }

    companion object {
        // Removes the link from the profile's links and from its runtime configs.
        fun withoutLink(
            data: SubscriptionProfile,
            links: List<String>,
            runtime: Map<String, Any?>,
            link: String
        ): SubscriptionProfile {
            // Every occurrence of link is dropped and the order is kept; an absent link yields an
            // equal copy, and the runtime map is copied so the caller's map stays unchanged.
            val filtered = ArrayList<String>()
            for (entry in links) {
                if (entry == link) continue
                filtered.add(entry)
            }
            val map = runtime.toMutableMap()
            map.remove(link)
            return data.copy(
                links = filtered,
                providerRuntimeConfigs = map.toMap()
            )
        }
    }
}
