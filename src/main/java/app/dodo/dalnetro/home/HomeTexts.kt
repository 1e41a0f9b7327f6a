/*
 * Holds the labels the home screen shows for connection states, actions, subscription status,
 * navigation and the no-keys case.
 */
package app.dodo.dalnetro.home

internal data class HomeTexts(
    val connected: String,
    val connecting: String,
    val disconnecting: String,
    val disconnected: String,
    val server: String,
    val chooseServer: String,
    val connect: String,
    val disconnect: String,
    val active: String,
    val expired: String,
    val expires: String,
    val home: String,
    val settings: String,
    val noKeysTitle: String,
    val noKeysHint: String,
)
