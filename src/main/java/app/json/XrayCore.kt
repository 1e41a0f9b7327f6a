/*
 * Wraps a native core handle and passes every native call through one read-write lock:
 * configuration, start, stop and free take the write lock, while probes, stats and probe
 * cancellation share the read lock. Callers load a config and start before probing or reading
 * stats. Stop leaves the handle reusable, and close stops, then frees and zeroes it, after which
 * calls that require the handle throw while stats and cancellation do nothing.
 */
package app.json

import app.dodo.dalnetro.core.RustSocketProtector
import app.dodo.dalnetro.core.RustXrayCoreException
import app.dodo.dalnetro.core.RustXrayNative
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write

/**
 * JVM handle over the native Rust core.
 *
 * Concurrency: nativeFree, start/stop/loadConfig/enableDnsBootstrap/setSocketProtector take
 * the write lock; probes, stats and probe cancellation take the read lock.
 */
class XrayCore(handle: Long) : AutoCloseable {

    /**
     * Zero means closed; only close sets it, under the write lock.
     */
    var handle: Long = handle

    val lock = ReentrantReadWriteLock()

    /** The same lock, as [XrayConfigApplier] names it. */
    val engineLock get() = lock

    /** True between a successful nativeStart and the next nativeStop. */
    @Volatile var isRunning = false

    /** The same flag, as [NewCoreManager] names it. */
    val running get() = isRunning

    /** The protector instance currently installed via [setSocketProtector], or null if none was
     *  ever set. */
    var protector: RustSocketProtector? = null

    /**
     * Throws error code 1 instead of passing a freed handle to native code.
     */
    fun requireHandle(): Long =
        handle.takeIf { it != 0L }
            ?: throw RustXrayCoreException(1, "core handle is closed")

    /** Loads an Xray JSON config into the core. */
    fun loadConfig(configJson: String) = lock.write {
        RustXrayNative.nativeLoadConfig(requireHandle(), configJson)
    }

    /** Sets the core's DNS bootstrap mode to 1. */
    fun enableDnsBootstrap() = lock.write {
        RustXrayNative.nativeSetDnsBootstrapMode(requireHandle(), 1)
    }

    /** Installs (or replaces) the socket protector. */
    fun setSocketProtector(protector: RustSocketProtector?) = lock.write {
        RustXrayNative.nativeSetSocketProtector(requireHandle(), protector)
        // Recorded only after the native call returns, so a throwing install leaves the old value.
        this.protector = protector
    }

    /** Starts the Rust runtime. */
    fun start() = lock.write {
        RustXrayNative.nativeStart(requireHandle())
        // Only commit the running flag once the native call returns normally.
        isRunning = true
    }

    /** Stops network activity while keeping the configured handle open. */
    fun stop() {
        // Cancel in-flight probes before waiting for the write lock.
        cancelProbes()
        // Probes hold the read lock until they finish or time out, so cancelling first keeps this
        // write lock from waiting that long.
        lock.write {
            // Repeated or pre-start stops do nothing.
            if (handle == 0L || !isRunning) return@write
            // Cleared before nativeStop, so the flag reads false even if that call throws.
            isRunning = false
            RustXrayNative.nativeStop(handle)
        }
    }

    /**
     * Best-effort cancellation of any in-flight [probe]. Runs under the read lock and only
     * while the core is open and running; native failures are ignored.
     */
    fun cancelProbes() {
        lock.read {
            if (handle != 0L && isRunning) {
                runCatching { RustXrayNative.nativeCancelProbes(handle) }
            }
        }
    }

    /**
     * Connectivity probe through the core. [timeoutMs] is clamped to 1..60000. Takes the
     * core's read lock, same as [tunStats].
     */
    fun probe(timeoutMs: Long, url: String, preferredIp: String?): ProbeResult = lock.read {
        // Native result layout: [delayMs, failureKind, httpStatus].
        val arr = RustXrayNative.nativeProbe(requireHandle(), url, timeoutMs.coerceIn(1, 60_000), preferredIp)
        // Kind 0 means success: [42, 0, 204] gives delayMs 42, while [0, 3, 0] gives delayMs null
        // and failureKind 3.
        val kind = arr[1].toInt()
        ProbeResult(
            delayMs = if (kind == 0) arr[0] else null,
            failureKind = kind,
            httpStatus = arr[2].toInt(),
        )
    }

    /** Cumulative tun counters, or null when the core is closed, not running or the native call fails. */
    fun tunStats(): TunStats? = lock.read {
        if (handle == 0L || !isRunning) return@read null
        // Any native failure yields null, just as a stopped core does.
        val arr = runCatching { RustXrayNative.nativeTunStats(handle) }.getOrNull() ?: return@read null
        // The fourteen array slots map to fields in this fixed order.
        TunStats(
            arr[0],
            arr[1],
            arr[2],
            arr[3],
            arr[4],
            arr[5],
            arr[6],
            arr[7],
            arr[8],
            arr[9],
            arr[10],
            arr[11],
            arr[12],
            arr[13],
        )
    }

    override fun close() {
        // Stop errors are swallowed so the handle is still freed.
        runCatching { stop() }
        lock.write {
            val h = handle
            // Zeroed before nativeFree, so a second close frees nothing and a throwing free still
            // leaves the core closed.
            handle = 0L
            if (h != 0L) RustXrayNative.nativeFree(h)
        }
    }
}
