/*
 * Holds one pending probe: its callbacks, its request bundle, the config text not yet written, and
 * send state.
 */
package ping2

import android.os.Bundle
import android.os.ParcelFileDescriptor

class ProbeRequest(
    val requestId: String,
    val callback: (PingProbeResult) -> Unit,
    val config: Bundle,
    var pendingConfig: String?,
    val finishCallback: ProbeListener?) {
    /**
     * Volatile because the write end of the pipe is set on one thread and may be read or closed
     * from another.
     */
    @Volatile
    var pipe: ParcelFileDescriptor? = null
    /**
     * Set once the request has gone to the service, so sendRequest never sends it twice.
     */
    var sent = false
}
