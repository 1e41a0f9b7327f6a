/*
 * A home-list entry for one server: getCount returns its subscription index, and label joins a
 * kind tag, id, link and occurrence with newlines.
 */
package app.dodo.dalnetro.home

internal data class Server2(
    val subscriptionIndex: Int,
    val id: String,
    val server: ServerItem,
    val occurrence: Int,
    val last: Boolean
) : HomeItemState(){
    override fun getCount(): Int {
        return subscriptionIndex
    }

    override val label: String
        get() = "server\n$id\n${server.link}\n$occurrence"
}
