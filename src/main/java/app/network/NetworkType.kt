/*
 * The kind of network the device is on, as NetworkMonitor classifies it (Ethernet counts as
 * WIFI). raw is the form stored in the network plan file and the subscription tags.
 */
package app.network

enum class NetworkType(val raw: String) {
    WIFI("wifi"),
    MOBILE("mobile");

    val value: String get() = raw

    fun jsonKey(): String = raw
}
