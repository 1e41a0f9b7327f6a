/*
 * Saves the story for subscriptionId through CacheStore.saveStory and returns what it returns.
 */
package app.dodo.dalnetro.home

import app.layout.CacheStore
import app.layout.PatternState

internal fun refreshStory(service: CacheStore, subscriptionId: String, story: PatternState) =
    service.saveStory(subscriptionId, story)
