/*
 * The epoch milliseconds of a Timestamp, as the inbox and story code read them (`date.millis`).
 */
package app.layout

import app.subscription.Timestamp

internal val Timestamp?.millis: Long get() = this!!.toEpochMillis()
