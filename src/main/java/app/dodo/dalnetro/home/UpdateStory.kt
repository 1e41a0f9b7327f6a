/*
 * Forwards the subscription id and story to CacheStore.saveStory and returns its result.
 */
package app.dodo.dalnetro.home

import app.layout.CacheStore
import app.layout.PatternState

internal fun updateStory(service: CacheStore, subscriptionId: String, story: PatternState) =
    service.saveStory(subscriptionId, story)
