/*
 * Labels a server entry as four lines: "server", id, the ServerItem link and occurrence; index is
 * not part of the label.
 */
package app.dodo.dalnetro.home

internal data class Server(val id: String, val index: Int, val server: ServerItem, val occurrence: Int) : LabelProvider() {

    override fun getLabel(): String {
        val link = server.link
        val string = "server\n$id\n$link\n$occurrence"
        return string
    }

}
