/*
 * DodoUtils event whose describe() gives "notice:" followed by its text.
 */
package actions

import keys.DodoUtils

data class Notice(val text: String) : DodoUtils() {
    override fun describe() = "notice:$text"
}
