/*
 * DodoUtils event whose describe() gives "down:" followed by the server.
 */
package actions

import keys.DodoUtils

data class ServerDown(val server: String) : DodoUtils() {
    override fun describe() = "down:$server"
}
