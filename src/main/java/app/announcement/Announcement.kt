/*
 * A provider announcement as stored in the provider profile: id, title, body, when it was
 * published and the platforms it is meant for (null: all).
 */
package app.announcement

import app.subscription.Timestamp

class Announcement(
    val id: String,
    val title: String?,
    val body: String?,
    val publishedAt: Timestamp?,
    val platforms: List<String>?,
)
