/*
 * Wraps a no-argument function reference whose invoke switches on kind to run one action against
 * receiver. The receiver is cast to MainActivity for kinds 0 to 6, to BackendDirectory for 7, and
 * to TimestampFormatter otherwise. Most kinds return Unit, while 6, 7 and the default return a
 * value.
 */
package app.dodo.dalnetro

import android.content.ClipData
import android.content.ClipboardManager
import app.dodo.dalnetro.geo.TimestampFormatter
import app.directory.BackendDirectory
import java.time.Instant
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Function references without arguments, dispatched by [kind].
 */
class MainActions(
    arity: Int,
    receiver: Any?,
    owner: Class<*>,
    name: String,
    signature: String,
    flags: Int,
    private val kind: Int,
) : FunctionReferenceImpl(arity, receiver, owner, name, signature, flags), Function0<Any?> {
    /**
     * If the receiver's type does not match the kind, the cast throws ClassCastException.
     */
    override fun invoke(): Any? = when (kind) {
        0 -> {
            MainActivity.navigateBack(receiver as MainActivity)
            Unit
        }
        1 -> {
            val a = receiver as MainActivity
            a.dialogVisible.value = false
            // On non-television devices, a follow-up runnable is queued on the background executor
            // instead of running on the calling thread.
            if (!a.isTelevision()) a.backgroundExecutor.execute(MainActivityRunnable(6, a))
            Unit
        }
        2 -> {
            MainActivity.reloadHome(receiver as MainActivity)
            Unit
        }
        3 -> {
            MainActivity.resetSelection(receiver as MainActivity)
            Unit
        }
        4 -> {
            MainActivity.navigateBack(receiver as MainActivity)
            Unit
        }
        5 -> {
            val a = receiver as MainActivity
            // The hwid value is copied as plain text labelled "HWID", then a confirmation message
            // is shown.
            a.getSystemService(ClipboardManager::class.java)
                .setPrimaryClip(ClipData.newPlainText("HWID", a.hwid.value))
            val msg = a.getString(R.string.hwid_copied_message)
            a.showMessage(msg)
            Unit
        }
        6 -> (receiver as MainActivity).currentStatus()
        7 -> (receiver as BackendDirectory).resolve()
        else -> {
            receiver as TimestampFormatter
            // Current time in microseconds
            val now = Instant.now()
            // For example, epochSecond 10 and nano 123456789 give 10 × 1000000 + 123456 =
            // 10123456; digits below one microsecond are truncated.
            now.epochSecond * 1000000L + (now.nano / 1000).toLong()
        }
    }
}
