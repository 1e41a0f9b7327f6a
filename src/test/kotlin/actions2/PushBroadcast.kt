package actions2

import android.content.Context
import android.content.Intent
import java.util.concurrent.TimeUnit
import org.robolectric.shadows.ShadowLooper

/**
 * Delivers a push as Google Play services does: the raw c2dm broadcast to this package with the
 * given extras (google.message_id, gcm.n.*, google.sent_time as a Long, the data keys), then lets
 * DodoPushReceiver run and waits for the work it queued on the push executor.
 */
fun deliverPush(context: Context, extras: Map<String, Any>) {
    val intent = Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(context.packageName)
    for ((key, value) in extras) if (value is Long) intent.putExtra(key, value) else intent.putExtra(key, value as String)
    context.sendBroadcast(intent)
    ShadowLooper.idleMainLooper()
    RemoteNotificationManager.executor.submit {}.get(20, TimeUnit.SECONDS)
}
