/*
 * One story of a provider's public content feed (DataParsers.parseStory): its id and revision,
 * texts, the time window it is shown in and the media it plays.
 */
package app.layout

import app.subscription.Timestamp

data class ProviderStory(
    val id: String,
    val revision: Long,
    val title: String,
    val caption: String,
    val validFrom: Timestamp,
    val validUntil: Timestamp,
    val media: StoryMedia,
)

/**
 * kind "image" (image/jpeg) or "video" (video/mp4), with the size in bytes and pixels the
 * downloaded media must match (DataParsers.isValidMediaBytes).
 */
data class StoryMedia(
    val kind: String,
    val contentType: String,
    val byteCount: Int,
    val width: Int,
    val height: Int,
)

/** JPEG start-of-frame markers: SOF0..SOF15 without DHT (196), JPG (200) and DAC (204). */
internal object JpegFormat {
    val startOfFrameMarkers: Set<Int> = (192..207).toSet() - setOf(196, 200, 204)
}
