/*
 * Builds callbacks for Compose focus properties. A mode 0 instance runs against FocusProperties
 * and installs a mode 1 instance as onEnter, which shares the same ids, fallback and requester
 * map.
 */
package app.dodo.dalnetro.home

import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester

/**
 * Mode 0 installs the focus-enter handler; mode 1 is that handler, which moves focus
 * to the first id's requester or else to the fallback id's requester.
 */
internal class FocusOrder(
    private val ids: Array<String?>,
    private val fallbackId: String?,
    private val focusers: HashMap<String, FocusRequester>,
    private val mode: Int,
) : (Any?) -> Unit {
    override fun invoke(p1: Any?) {
        when (mode) {
            0 -> {
                (p1 as FocusProperties).onEnter = FocusOrder(ids, fallbackId, focusers, 1)
            }
            else -> {
                // Only the first id is tried. If it has no requester, or is null, the fallback is
                // used instead.
                val requester = ids[0]?.let { focusers[it] }
                    ?: fallbackId?.let { focusers[it] }
                if (requester != null) {
                    // runCatching keeps a failed requestFocus from escaping the focus-enter
                    // callback.
                    runCatching { requester.requestFocus() }
                }
            }
        }
    }
}
