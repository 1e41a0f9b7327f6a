/*
 * Pairs a timestamp with a payload. The second constructor stores the channel list as the payload
 * and does not keep its scope argument.
 */
package app.rescue

import java.io.Serializable

class ChannelBatch {
    val timestamp: Long
    val payload: Any?

    constructor(
        timestamp: Long,
        payload: Serializable?,
    ) {
        this.timestamp = timestamp
        this.payload = payload
    }

    constructor(
        scope: Scope,
        timestamp: Long,
        channels: List<String>,
    ) {
        this.timestamp = timestamp
        this.payload = channels
    }

    // The channel links of an envelope (RescueChannelStore.loadEnvelopes)
    @Suppress("UNCHECKED_CAST")
    val items: List<RescueItem> get() = payload as? List<RescueItem> ?: emptyList()
}
