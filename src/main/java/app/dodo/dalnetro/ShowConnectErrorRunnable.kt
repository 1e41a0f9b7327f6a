/*
 * Reacts to a failed connect on the UI thread. Kind 0 only records the message with the error
 * reporter. Any other kind classifies the core's last error and notifies the activity with a code,
 * tells the assistant when a network is present, logs a cleaned core reason, and shows a toast or
 * an offline banner.
 */
package app.dodo.dalnetro

import android.util.Log
import android.widget.Toast
import app.dodo.dalnetro.settings.SettingsStore
import core.CoreBridge
import errors.ConnectErrorKind
import errors.ConnectErrors
import errors.ErrorReporter
import status.Connectivity
import status.StatusTexts
import java.util.Locale

internal class ShowConnectErrorRunnable(
    private val activity: MainActivity,
    private val message: String?,
    private val kind: Int,
) : Runnable {

    override fun run() {
        if (kind == 0) {
            // Recording failures are ignored, so the runnable returns normally.
            runCatching { ErrorReporter.record(activity, message) }
            return
        }

        val lastError = CoreBridge.lastError?.trim() ?: ""
        // A blank error gives 15, and classified kinds 0 and 1 give 10 and 11. Kind 2 is refined
        // by its lowercased text: "Permission denied" gives 1, "foreground service" gives 12,
        // "establish() failed" gives 13, and any other text gives 14.
        val notificationCode =
            if (lastError.isEmpty()) {
                15
            } else {
                when (ConnectErrors.classify(lastError).ordinal) {
                    0 -> 10
                    1 -> 11
                    2 -> {
                        val lower = lastError.lowercase(Locale.ROOT)
                        when {
                            lower.contains("permission") -> 1
                            lower.contains("foreground") -> 12
                            !lower.contains("establish()") && !lower.contains("tun fd") &&
                                !lower.contains("tun interface") -> 14
                            else -> 13
                        }
                    }
                    else -> throw NoWhenBranchMatchedException()
                }
            }
        activity.notifyConnectFailure(notificationCode, message)

        val offline = Connectivity.isOffline(activity)
        // The assistant hears of the failure only when the device is online.
        if (!offline) activity.assistantController().onConnectFailed()

        val rawError = CoreBridge.lastError
        val trimmedError = rawError?.trim() ?: ""
        // Only errors that begin with one of the core prefixes produce a reason. Other errors
        // leave it empty, and nothing is logged.
        val prefix = ConnectErrors.corePrefixes.firstOrNull { trimmedError.startsWith(it) }
        var reason = ""
        if (prefix != null) {
            // Order matters here. "the Rust core" is rewritten before the bare word, so it becomes
            // "the core" rather than "the core core". Likewise "Xray " with its space is dropped
            // before a remaining "Xray" becomes "core".
            reason = trimmedError.removePrefix(prefix).trim()
                .replace("the Rust core", "the core")
                .replace("Rust", "core")
                .replace("Xray ", "")
                .replace("Xray", "core")
            // Long core messages are cut to 300 characters with an ellipsis.
            if (reason.length > 300) {
                // For example, a 350-character reason keeps its first 300 characters, loses
                // trailing whitespace and gains one ellipsis, so it is at most 301 characters
                // long.
                reason = reason.take(300).trimEnd() + "\u2026"
            }
        }
        if (reason.isNotEmpty()) Log.i("DodoConnect", "connect refused by the core: $reason")

        val firstText = activity.getString(R.string.connectFailedAuth)
        val secondText = activity.getString(R.string.connectFailedTimeout)
        val thirdText = activity.getString(R.string.connectFailedGeneric)
        val noNetworkText = StatusTexts.get(SettingsStore.load(activity).language, "noNetwork")
        val text =
            if (offline) noNetworkText
            else when (ConnectErrors.classify(rawError).ordinal) {
                0 -> firstText
                1 -> secondText
                2 -> thirdText
                else -> throw NoWhenBranchMatchedException()
            }
        // When offline, the banner shows the no-network text in the saved language. Otherwise a
        // toast appears, short for OTHER errors and long for the other kinds.
        if (offline) {
            activity.showConnectionBanner(text)
        } else {
            Toast.makeText(
                activity,
                text,
                if (ConnectErrors.classify(rawError) == ConnectErrorKind.OTHER) Toast.LENGTH_SHORT else Toast.LENGTH_LONG,
            ).show()
        }
    }
}
