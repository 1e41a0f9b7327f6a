package app.json

/**
 * What NewCoreManager.buildRuntimeConfig gives the VPN service: the config adapted for the new
 * core ([json]), the TUN MTU read from the runtime config and one note per adaptation made.
 * Written from its callers (NewCoreManager, V2RayService).
 */
class ServerConfig(val json: String, val tunMtu: Int, val adaptations: List<String>) {
    /** The MTU, as NewCoreManager.start takes it. */
    val mtu: Int get() = tunMtu
}
