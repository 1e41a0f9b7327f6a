/*
 * Holds the result of an Ask-mode check: the target entry to switch to and the entry currently in
 * use.
 */
package app.network

import app.geo.install.ComposeUtils

/** Ask 模式下检测到差异；[from] 是当前正在用的那条（文案 @old）。 */
data class AskPlan(val entry: SwitchEntry, val from: SwitchEntry) : ComposeUtils() {
    override fun toString(): String = "Ask(entry=$entry, from=$from)"
}
