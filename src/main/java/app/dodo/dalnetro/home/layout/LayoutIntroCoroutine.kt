/*
 * Moves the layout state to a new target, either at once or after an intro. It returns when target
 * and subscription already match, and clears everything on null. It publishes the target directly
 * when the provider has a cache entry or a fetch is pending. Otherwise it waits until the screen
 * is uncovered, resumed and ready, shows home, speaks or toasts a localized intro, fetches, and
 * then publishes the target.
 */
package app.dodo.dalnetro.home.layout

import androidx.compose.runtime.State
import app.layout.AppLayoutResponse
import app.layout.CacheStore
import kotlinx.coroutines.delay

internal suspend fun layoutIntroCoroutine(
    state: LayoutStateHolder,
    target: AppLayoutResponse?,
    subscriptionId: String?,
    reportShown: ((String?) -> Unit),
    service: CacheStore,
    providerName: () -> String?,
    lang: String,
    helperEnabled: Boolean,
    announce: ((String?) -> Unit),
    toast: ((String?) -> Unit),
    currentCovered: State<Boolean>,
    currentResumed: State<Boolean>,
    currentReady: State<Boolean>,
    showHome: State<() -> Unit>,
) {
    state.loading.value = true
    if (target == state.hovered.value && (target == null || subscriptionId == state.pressed.value)) {
        return
    }
    if (target == null) {
        BitmapCache.cache.evictAll()
        state.visible.value = true
        state.hovered.value = null
        state.pressed.value = null
        state.setExpanded(false)
        return
    }
    subscriptionId?.let(reportShown)

    if (service.hasEntry(target.providerId) || service.pending != null) {
        // visible becomes true only when more than 2000 ms have passed since startTimeMillis.
        val dwell = System.currentTimeMillis() - state.startTimeMillis > 2000L
        state.visible.value = dwell
        state.hovered.value = target
        state.pressed.value = subscriptionId
        if (!target.layout.serversTab) state.setExpanded(false)
        return
    }

    val name = providerName()
    val intro = if (name != null) {
        LocalizedStrings.localize(lang, "layoutIntro").replace("@name", name)
    } else {
        LocalizedStrings.localize(lang, "layoutIntroNoName")
    }

    // Set once the intro was announced, so the announcement is cleared even when cancelled
    var ani = false
    try {
        delay(700)
        // Polls every 500 ms until all three conditions hold.
        while (currentCovered.value || !currentResumed.value || !currentReady.value)
            delay(500)

        delay(400)
        state.setExpanded(false)
        showHome.value()
        if (helperEnabled) {
            announce(intro)
            ani = true
        } else toast(intro)
        delay(2600)
        // The fetch runs 2.6 s after the intro and before the target is published.
        service.fetch(target.providerId)
        state.visible.value = true
        state.hovered.value = target
        state.pressed.value = subscriptionId
        delay(2400)
    } finally {
        if (ani) announce(null)
    }
}
