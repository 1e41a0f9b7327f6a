/*
 * Loads the image or video of the current story into Compose state. It does nothing when there is
 * no story, the viewer is not resumed, the story has expired, or this story's media is already
 * shown. Fetching is tried three times with growing pauses; on success the story is marked viewed
 * on the IO dispatcher, and after three failures mediaError is set. mediaLoading is cleared on
 * every exit.
 */
package app.dodo.dalnetro.home

import android.graphics.Bitmap
import android.util.Log
import androidx.compose.runtime.MutableState
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import app.layout.CacheStore
import app.layout.PatternState
import app.layout.PublicContentException

internal suspend fun loadStoryMedia(
    current: PatternState?,
    mediaError: MutableState<Boolean?>,
    resumed: MutableState<Boolean>,
    mediaLoading: MutableState<Boolean>,
    shownKey: MutableState<String?>,
    image: MutableState<Bitmap?>,
    video: MutableState<File?>,
    service: CacheStore,
    subscriptionId: String
) {
    mediaError.value = false
    if (current == null || !resumed.value || current.expiresAt.toEpochMillis() <= System.currentTimeMillis()) {
        if (current != null) runCatching {
            Log.i("DodoStories", "story waits: viewer hidden or app inactive")
        }
        mediaLoading.value = false
        return
    }
    // Same key plus a present bitmap or file means the media is already on screen, so it is not
    // fetched again.
    if (shownKey.value == current.key && (image.value != null || video.value != null)) {
        mediaLoading.value = false
        return
    }
    // Clears the old story's media and key before fetching, so a failed load leaves nothing stale
    // shown.
    image.value = null
    video.value = null
    shownKey.value = null
    mediaLoading.value = true
    try {
        // up to three attempts, pausing longer after each failure
        for (attempt in 0..2) {
            runCatching { withContext(Dispatchers.IO) { service.fetchStoryMedia(subscriptionId, current) } }.onSuccess { media ->
                image.value = media.first
                video.value = media.second
                shownKey.value = current.key
                mediaLoading.value = false
                withContext(Dispatchers.IO) { markStoryViewed(service, subscriptionId, current) }
                return
            }.onFailure { error ->
                if (error is CancellationException) throw error
                runCatching {
                    Log.i(
                        "DodoStories",
                        "story load attempt ${attempt + 1} failed: ${(error as? PublicContentException)?.code ?: error.javaClass.simpleName}"
                    )
                }
                // Waits 800 ms after the first failure and 1600 ms after the second; there is no
                // wait after the last attempt.
                if (attempt < 2) delay((attempt + 1) * 800L)
            }
        }
        mediaError.value = true
    } finally {
        mediaLoading.value = false
    }
}
