/*
 * Dispatches activity results by kind: 0 is a scan result, 1 a picked file uri, 2 the VPN
 * permission result, and any other kind a boolean result. Each cast assumes the launcher was
 * registered with the matching kind.
 */
package app.dodo.dalnetro

import android.app.Activity
import android.net.Uri
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import control.ImportSource
import app.subscription.LinkParser
import com.journeyapps.barcodescanner.ScanIntentResult

internal class ActivityResultHandler(
    private val kind: Int,
    private val activity: MainActivity,
) : ActivityResultCallback<Any?> {

    override fun onActivityResult(result: Any?) {
        when (kind) {
            0 -> {
                val scan = result as ScanIntentResult
                // Scanned text that is an app link opens directly, and any other text is imported
                // as a QR config. A scan with no text does nothing.
                scan.contents?.let { qrUri ->
                    if (LinkParser.isAppLink(qrUri)) activity.openAppLink(qrUri)
                    else activity.importConfig(qrUri, ImportSource.QR)
                }
            }

            1 -> {
                val uri = result as Uri?
                if (uri != null) {
                    // File import runs on the I/O executor, off the UI thread. A cancelled pick,
                    // which gives a null uri, is ignored.
                    activity.ioExecutor.execute { activity.importFromFile(uri) }
                }
            }

            2 -> {
                val activityResult = result as ActivityResult
                // Only RESULT_OK starts the VPN.
                if (activityResult.resultCode == Activity.RESULT_OK) activity.startVpn()
                else {
                    activity.vpnPermissionRefused()
                    activity.showToast(activity.getString(R.string.notificationsDenied))
                }
            }

            else -> {
                result as Boolean
                // The notification state, recorded by androidx.activity.MainActivityTask id 4 (left out:
                // another version of the notification manager), is recordNotificationPermission:
                // activity.ioExecutor.execute(androidx.activity.d_2(4, activity))
                activity.recordNotificationPermission()
            }
        }
    }
}
