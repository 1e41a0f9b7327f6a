/*
 * DodoUtils event whose describe() joins name and time left after "expiring:".
 */
package actions

import keys.DodoUtils

data class Expiring(val name: String, val left: String) : DodoUtils() {
    override fun describe() = "expiring:$name:$left"
}
