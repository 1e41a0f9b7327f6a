/*
 * Holds one server entry; description and networkOnly may be null, and serviceServer is a flag.
 */
package app.dodo.dalnetro.home

import app.network.NetworkType

data class ServerItem(
    val link: String,
    val name: String,
    val description: String?,
    val networkOnly: NetworkType?,
    val serviceServer: Boolean,
)
