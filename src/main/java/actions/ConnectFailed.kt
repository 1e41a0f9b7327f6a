/*
 * DodoUtils event whose describe() gives "failed:" followed by the server.
 */
package actions

import keys.DodoUtils

data class ConnectFailed(val server: String) : DodoUtils() {
    override fun describe() = "failed:$server"
}
