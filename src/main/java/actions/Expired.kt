/*
 * DodoUtils event whose describe() gives "expired:" followed by the name.
 */
package actions

import keys.DodoUtils

data class Expired(val name: String) : DodoUtils() {
    override fun describe() = "expired:$name"
}
