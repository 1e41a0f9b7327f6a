/*
 * One IPv4 address of a network interface, as LanAddressFinder lists them: the interface name
 * (wlan0, eth0, ap0...) and the dotted address.
 */
package app.network

data class InterfaceAddress(val name: String, val address: String)
