/*
 * One story of a provider's feed as home shows it: its id, the key its viewed mark is stored
 * under, title, caption and the time it expires, with the revision and media its media URL and
 * download check need (from ProviderStory).
 */
package app.layout

import app.subscription.Timestamp

data class PatternState(
    val id: String,
    val key: String,
    val title: String,
    val caption: String,
    val expiresAt: Timestamp,
    val revision: Long,
    val media: StoryMedia,
) {
    // A new revision of a story is a new key, so it reloads its media and counts as unviewed.
    fun contentKey(): String = key

    val description: String get() = title

    companion object {
        fun of(story: ProviderStory): PatternState =
            PatternState(story.id, "${story.id}:${story.revision}", story.title, story.caption, story.validUntil, story.revision, story.media)
    }
}
