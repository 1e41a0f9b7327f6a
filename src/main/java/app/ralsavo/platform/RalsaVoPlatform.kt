/*
 * Bridges libbox's PlatformInterface to an Android VPN service: libbox calls in to open the tun
 * device, list network interfaces, map between uids and packages, protect its own sockets and
 * write logs. Most of the work is in openTun, which turns TunOptions into VpnService.Builder calls
 * for MTU, addresses, routes, per-app rules and DNS servers, then establishes the tunnel. The
 * resulting descriptor is handed to the service under its tunLock, and only while the box held in
 * VpnStateController is still the active one. Otherwise it is closed and an exception is thrown.
 * Several other callbacks are no-ops or return fixed answers.
 */
package app.ralsavo.platform

import android.os.Build
import app.dodo.dalnetro.vpn.RalsaVoVPNService
import box.BoxServices
import compat.VpnBuilderCompat
import dns.LocalResolver
import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.LocalDNSTransport
import io.nekohasekai.libbox.NetworkInterface
import io.nekohasekai.libbox.NetworkInterfaceIterator
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.StringIterator
import io.nekohasekai.libbox.TunOptions
import io.nekohasekai.libbox.WIFIState
import logging.LogSink

/**
 * PlatformInterface implementation for libbox.
 */
class RalsaVoPlatform(
    private val service: RalsaVoVPNService,
    private val config: String,
    private val logSink: LogSink
) : PlatformInterface {

    /**
     * Created once per platform, so every localDNSTransport call hands libbox the same resolver
     * instance.
     */
    private val localDnsTransport = LocalResolver(service.applicationContext, 24)

    override fun clearDNSCache() {
    }

    override fun findConnectionOwner(
        ipProtocol: Int,
        sourceAddress: String,
        sourcePort: Int,
        destinationAddress: String,
        destinationPort: Int
    ): Int {
        // Every connection gets -1 here, so no owning uid is resolved by this platform.
        return -1
    }

    override fun getInterfaces(): NetworkInterfaceIterator {
        // Stays empty if enumerating the interfaces fails part way
        var result: List<NetworkInterface> = emptyList()
        try {
            val interfaces = mutableListOf<NetworkInterface>()
            // May return null; the safe call in the loop condition then skips the loop, and an
            // empty iterator is returned.
            val networkInterfaces = java.net.NetworkInterface.getNetworkInterfaces()
            while (networkInterfaces?.hasMoreElements() == true) {
                val iface = networkInterfaces.nextElement()
                val netIface = NetworkInterface().apply {
                    name = iface.name
                    index = iface.index
                    mtu = iface.mtu
                    // Flags, type and metered are fixed for every interface; only name, index, MTU
                    // and addresses come from the system.
                    flags = 0
                    type = 0 // TYPE_OTHER
                    metered = false

                    val addresses = mutableListOf<String>()
                    iface.interfaceAddresses?.forEach { addr ->
                        addr.address?.hostAddress?.let { hostAddr ->
                            addresses.add("$hostAddr/${addr.networkPrefixLength}")
                        }
                    }
                    setAddresses(StringArray.array(addresses))
                    // No per-interface DNS servers are reported.
                    setDNSServer(StringArray.array(emptyList()))
                }
                interfaces.add(netIface)
            }
            result = interfaces
        } catch (e: Exception) {
            // Ignore
        }
        return netifaces(result)
    }

    // Helper to convert Java List to NetworkInterfaceIterator
    private fun netifaces(list: List<NetworkInterface>): NetworkInterfaceIterator {
        // next indexes the list directly, so a call past the end throws IndexOutOfBoundsException;
        // callers must check hasNext first.
        return object : NetworkInterfaceIterator {
            private var index = 0
            override fun hasNext(): Boolean = index < list.size
            override fun next(): NetworkInterface = list[index++]
        }
    }

    // Helper to convert a list of strings to StringIterator
    private object StringArray {
        /**
         * Same single-pass iterator shape as netifaces, over strings.
         */
        fun array(list: List<String>): StringIterator {
            return object : StringIterator {
                private var index = 0
                override fun hasNext(): Boolean = index < list.size
                override fun next(): String = list[index++]
            }
        }
    }

    override fun includeAllNetworks(): Boolean = false

    override fun localDNSTransport(): LocalDNSTransport = localDnsTransport

    override fun openTun(options: TunOptions): Int {
        val builder = service.Builder()

        // Session name
        builder.setSession("DoDo APP")

        // MTU
        val mtu = options.mtu
        // Zero or a negative value means libbox left the MTU unset, so 1500 is used instead.
        if (mtu > 0) {
            builder.setMtu(mtu)
        } else {
            builder.setMtu(1500)
        }

        // IPv4 addresses
        var hasIpv4 = false
        // Blank addresses are skipped and addresses the builder rejects are dropped. hasIpv4
        // becomes true only if at least one address was accepted.
        options.inet4Address?.let { iterator ->
            while (iterator.hasNext()) {
                val addr = iterator.next()
                val address = addr.address()
                val prefix = addr.prefix()
                if (!address.isBlank()) {
                    try {
                        builder.addAddress(address, prefix)
                        hasIpv4 = true
                    } catch (e: Exception) {
                        // Ignore invalid address
                    }
                }
            }
        }

        // IPv6 addresses
        var hasIpv6 = false
        // Same handling as IPv4. hasIpv6 counts only the addresses the builder accepted.
        options.inet6Address?.let { iterator ->
            while (iterator.hasNext()) {
                val addr = iterator.next()
                val address = addr.address()
                val prefix = addr.prefix()
                if (!address.isBlank()) {
                    try {
                        builder.addAddress(address, prefix)
                        hasIpv6 = true
                    } catch (e: Exception) {
                        // Ignore invalid address
                    }
                }
            }
        }

        // If no addresses were added, add a default one
        if (!hasIpv6 && !hasIpv4) {
            // The /30 fallback guarantees the builder has at least one address even when every
            // option address was blank or rejected.
            builder.addAddress("26.26.26.1", 30)
        }

        // Routes
        if (options.autoRoute) {
            try {
                builder.addRoute("0.0.0.0", 0)
            } catch (e: Exception) { }
            try {
                builder.addRoute("::", 0)
            } catch (e: Exception) { }
        } else {
            // IPv4 routes
            options.inet4RouteAddress?.let { iterator ->
                while (iterator.hasNext()) {
                    val route = iterator.next()
                    val address = route.address()
                    val prefix = route.prefix()
                    if (!address.isBlank()) {
                        try {
                            builder.addRoute(address, prefix)
                        } catch (e: Exception) { }
                    }
                }
            }
            // IPv6 routes
            options.inet6RouteAddress?.let { iterator ->
                while (iterator.hasNext()) {
                    val route = iterator.next()
                    val address = route.address()
                    val prefix = route.prefix()
                    if (!address.isBlank()) {
                        try {
                            builder.addRoute(address, prefix)
                        } catch (e: Exception) { }
                    }
                }
            }
        }

        // Apply app filtering
        val includePackages = options.includePackage?.let { iterator ->
            val list = mutableListOf<String>()
            while (iterator.hasNext()) {
                list.add(iterator.next())
            }
            list
        } ?: emptyList<String>()
        
        val excludePackages = options.excludePackage?.let { iterator ->
            val list = mutableListOf<String>()
            while (iterator.hasNext()) {
                list.add(iterator.next())
            }
            list
        } ?: emptyList<String>()

        // VpnService.Builder does not allow allowed and disallowed apps to be mixed, so a
        // non-empty include list wins and the exclude list is ignored. This app's own package is
        // never added as allowed, which keeps its traffic outside the tunnel.
        if (includePackages.isNotEmpty()) {
            includePackages.forEach { pkg ->
                if (pkg.isNotBlank() && pkg != service.packageName) {
                    try {
                        builder.addAllowedApplication(pkg)
                    } catch (e: Exception) { }
                }
            }
        } else {
            excludePackages.forEach { pkg ->
                if (pkg.isNotBlank()) {
                    try {
                        builder.addDisallowedApplication(pkg)
                    } catch (e: Exception) {
                    }
                }
            }
            try {
                // In exclude mode, this app's own package is always disallowed, even when the
                // exclude list is empty.
                builder.addDisallowedApplication(service.packageName)
            } catch (e: Exception) {
            }
        }

        // DNS server from TUN options, if available
        val dnsServers = mutableListOf<String>()
        
        try {
            // Any exception while reading the option leaves dnsServers empty, so the config
            // fallback below takes over.
            val dnsServerAddr = options.dnsServerAddress?.value
            if (!dnsServerAddr.isNullOrBlank()) {
                dnsServers.add(dnsServerAddr)
            }
        } catch (e: Exception) {
            // Ignore if we can't read the DNS server address
        }

        // Fallback: Parse DNS servers from the config if TUN options didn't provide them
        if (dnsServers.isEmpty()) {
            // Order of precedence: the TUN option first, then servers from the JSON config, then
            // the fixed default. A later source is used only if every earlier one produced
            // nothing.
            dnsServers.addAll(parseDnsServersFromConfig(config))
        }

        // Final fallback: default DNS server
        if (dnsServers.isEmpty()) {
            dnsServers.add("1.1.1.1")
        }

        // Duplicates are dropped, so two config entries with the same address are added once.
        // Entries addDnsServer rejects, such as non-numeric addresses taken from the config, are
        // silently skipped.
        dnsServers.distinct().forEach { dns ->
            try {
                builder.addDnsServer(dns)
            } catch (e: Exception) {
            }
        }

        // Extra builder settings available from Android 10
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Applied only on API 29 and above.
            VpnBuilderCompat.configure(builder)
        }

        // Establish VPN
        val pfd = builder.establish() ?: throw IllegalStateException("Failed to establish VPN")

        // Hand the descriptor to the service only while its box is still running; otherwise close it
        val box = vpn.control.VpnStateController.boxService
        // This is a cheap check outside the lock; the state is checked again under tunLock because
        // the service or box may stop in between.
        if (box != null && service.running && !service.destroyed && BoxServices.isActive(box)) {
            synchronized(service.tunLock) {
                // The box must still be the same instance seen above, not merely some active box.
                if (vpn.control.VpnStateController.boxService == box && service.running && !service.destroyed && BoxServices.isActive(box)) {
                    // Any earlier descriptor is closed before it is replaced, so only one tun
                    // descriptor stays open on the service.
                    runCatching { service.tunInterface?.close() }
                    service.tunInterface = pfd
                } else {
                    // The new descriptor is closed before throwing, so a tunnel opened during
                    // shutdown is not left open.
                    runCatching { pfd.close() }
                    throw IllegalStateException("Box service is not active")
                }
            }
        } else {
            runCatching { pfd.close() }
            throw IllegalStateException("Box service is not active")
        }

        // The descriptor is not detached from pfd, so closing service.tunInterface later also
        // closes the fd that libbox received.
        return pfd.fd
    }

    private fun parseDnsServersFromConfig(configContent: String): List<String> {
        val dnsServers = mutableListOf<String>()
        try {
            val json = org.json.JSONObject(configContent)
            
            // Try to parse from sing-box config format
            if (json.has("dns")) {
                val dnsConfig = json.optJSONObject("dns")
                if (dnsConfig != null) {
                    val servers = dnsConfig.optJSONArray("servers")
                    if (servers != null) {
                        for (i in 0 until servers.length()) {
                            val server = servers.opt(i)
                            when (server) {
                                is String -> {
                                    // Plain string entry
                                    dnsServers.add(server)
                                }
                                is org.json.JSONObject -> {
                                    // Server object with address field
                                    val address = server.optString("address", "")
                                    if (address.isNotBlank()) {
                                        dnsServers.add(address)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
        }
        return dnsServers
    }

    override fun packageNameByUid(uid: Int): String {
        return try {
            // A shared uid can map to several packages; only the first one is returned. An unknown
            // uid gives "".
            val packages = service.packageManager.getPackagesForUid(uid) ?: return ""
            packages.firstOrNull() ?: ""
        } catch (e: Exception) {
            ""
        }
    }

    override fun readWIFIState(): WIFIState? {
        // No Wi-Fi state is reported to libbox.
        return null
    }

    override fun sendNotification(notification: io.nekohasekai.libbox.Notification) {
        // Notifications only go to logcat; nothing is shown to the user.
        android.util.Log.d("RalsaVoCore", "Notification: ${notification.title} ${notification.body}")
    }

    /**
     * No default-interface monitoring is done, so the listener is never called.
     */
    override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
    }

    override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
    }

    override fun useProcFS(): Boolean = true

    override fun writeLog(message: String) {
        // Every libbox log line goes to the logSink given at construction.
        logSink.write(message)
    }

    override fun underNetworkExtension(): Boolean = false

    override fun uidByPackageName(packageName: String): Int {
        return try {
            // An unknown package throws NameNotFoundException, which is caught and turned into -1.
            val applicationInfo = service.packageManager.getApplicationInfo(packageName, 0)
            applicationInfo.uid
        } catch (e: Exception) {
            -1
        }
    }

    override fun usePlatformAutoDetectInterfaceControl(): Boolean = true

    override fun autoDetectInterfaceControl(fd: Int) {
        try {
            // Protecting the socket makes its traffic bypass the tunnel. Failures are ignored, so
            // the socket simply stays unprotected.
            service.protect(fd)
        } catch (e: Exception) {
        }
    }

    override fun systemCertificates(): StringIterator {
        // Yields no certificates: hasNext is false from the start.
        return object : StringIterator {
            private var index = 0

            override fun hasNext(): Boolean {
                return false
            }

            override fun next(): String {
                return ""
            }
        }
    }
}
