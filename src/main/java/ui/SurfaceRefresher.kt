/*
 * Tells the surfaces that show the stored subscriptions (the open home) to read them again after
 * a provider push refreshed them (ProviderPushHandler: kind 3 after a refresh stored something,
 * kind 2 when a running tunnel keeps its cached subscription after a failed one). Written from
 * its caller; a surface registers while it is shown (MainActivity.listenProviderPush).
 */
package ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList

class SurfaceRefresher(val context: Context, val kind: Int) : Runnable {
    override fun run() {
        val main = Handler(Looper.getMainLooper())
        for (surface in surfaces) {
            main.post(surface)
        }
    }

    companion object {
        @JvmField
        val surfaces = CopyOnWriteArrayList<Runnable>()
    }
}
