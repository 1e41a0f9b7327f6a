/*
 * Service-bound socket protector handed to the probe core (XrayProbe.config). Kind 3: the
 * AndroidPingProbeService, whose sockets go out over the non-VPN network it bound in onCreate.
 */
package lambdas

import android.os.ParcelFileDescriptor
import app.dodo.dalnetro.core.RustSocketProtector
import app.dodo.dalnetro.ping.AndroidPingProbeService

class ContextAction(val kind: Int, val target: Any) : RustSocketProtector {
    override fun protect(fd: Int): Boolean {
        val service = target as AndroidPingProbeService
        // Without a bound network the socket is left as it is and reported unprotected.
        val network = service.boundNetwork ?: return false
        val pfd = ParcelFileDescriptor.adoptFd(fd)
        return try {
            network.bindSocket(pfd.fileDescriptor)
            true
        } catch (e: Exception) {
            false
        } finally {
            // The descriptor stays owned by the core.
            pfd.detachFd()
        }
    }
}
