/*
 * Applies one fixed set of engine settings to an XrayCore, in this order: geodata directory,
 * runtime profile, TUN MTU, DNS bootstrap, socket protector, TUN descriptor and, when a log file
 * is given, file logging. Each native setting takes the write lock on its own, so other holders of
 * engineLock can run between steps, and requireHandle is read afresh under each lock.
 */
package app.json

import app.dodo.dalnetro.core.RustSocketProtector
import app.dodo.dalnetro.core.RustXrayNative
import java.io.File
import kotlin.concurrent.write

class XrayConfigApplier(
    val geoDir: String,
    val runtimeProfile: Int,
    val tunMtu: Int,
    val protector: RustSocketProtector?,
    val tunFd: Int,
    val logFile: File?,
) : (Any?) -> Any? {
    override fun invoke(obj: Any?): Any? {
        obj as XrayCore

        // Each native call runs under the core's write lock.
        obj.engineLock.write { RustXrayNative.nativeSetGeodataDir(obj.requireHandle(), geoDir, true) }
        obj.engineLock.write { RustXrayNative.nativeSetRuntimeProfile(obj.requireHandle(), runtimeProfile) }
        obj.engineLock.write { RustXrayNative.nativeSetTunMtu(obj.requireHandle(), tunMtu) }
        obj.enableDnsBootstrap()
        obj.setSocketProtector(protector)
        obj.engineLock.write { RustXrayNative.nativeSetTunFd(obj.requireHandle(), tunFd, false) }
        // With a null logFile no logging call is made. Otherwise its absolute path is passed.
        logFile?.let { file ->
            val path = file.absolutePath
            obj.engineLock.write { RustXrayNative.nativeSetFileLogging(obj.requireHandle(), path, true) }
        }
        return Unit
    }
}
