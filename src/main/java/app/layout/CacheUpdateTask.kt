/*
 * Runs one of two jobs depending on kind, which is fixed by the constructor used. Kind 0 upserts a
 * cache entry into a ReportLog and then prunes it. Kind 1 requests VPN permission and then reports
 * false to a VpnToggleHandler.
 */
package app.layout

import android.content.Context
import app.vpn.VpnToggle
import app.vpn.VpnToggleHandler

class CacheUpdateTask private constructor(
    private val kind: Int,
    private val entry: Any?,
    private val listener: Any?,
    private val timestamp: Long,
) : (Any?) -> Any? {
    constructor(entry: Replacement, listener: EntryLabel?, timestamp: Long) :
        this(0, entry, listener, timestamp)
    constructor(context: Context, timestamp: Long, listener: VpnToggleHandler) :
        this(1, context, listener, timestamp)
    override fun invoke(o: Any?): Any? = when (kind) {
        1 -> {
            val context = entry as Context
            val handler = listener as VpnToggleHandler
            o as Boolean
            VpnToggle.requestVpnPermission(context, timestamp, null)
            handler.onResult(false)
            Unit
        }
        else -> {
        val profile = entry as Replacement
        val label = listener as EntryLabel?
        val snapshot = o as ReportLog
        val profileId = profile.id
        val keepId = profile.providerId
        val expiresAtMillis = profile.expiresAtMillis
        // Dropping the old id before appending keeps at most one entry per id, with the new entry
        // last.
        snapshot.entries = snapshot.entries.filter { it.id != profileId } +
            CacheEntry2(profileId, keepId, label?.label, timestamp, expiresAtMillis, false)
        // Pruning runs after the insert and uses the same timestamp that the new entry carries.
        snapshot.pruneOld(timestamp)
        Unit
    }
    }
}
