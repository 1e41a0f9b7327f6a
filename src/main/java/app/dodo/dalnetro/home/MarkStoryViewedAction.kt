/*
 * Marks a story as viewed only if the store still lists it, adds subscriptionId and key joined by
 * a newline to the shared set under its lock, then saves the set.
 */
package app.dodo.dalnetro.home

import app.layout.CacheStore
import app.layout.PatternState

internal suspend fun markStoryViewed(
    service: CacheStore,
    subscriptionId: String,
    story: PatternState
) {
    val stories = service.storiesFor(subscriptionId)
    if (stories.isEmpty() || stories.none { it.key == story.key }) return
    synchronized(service.viewedLock) {
        // keeps the set of viewed keys bounded
        if (service.viewedKeys.size >= 400) service.viewedKeys.clear()
        service.viewedKeys.add("$subscriptionId\n${story.key}")
    }
    service.saveViewed()
}
