package ping2

import android.os.Binder
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel

/**
 * The probe service runs in its own process, so its Messenger's messages cross a process border
 * and are parcelled (the config pipe's descriptor is duplicated). Robolectric binds in-process;
 * binding the service through this binder parcels each message as Android does.
 */
class ParcelingBinder(private val target: IBinder) : Binder() {
    override fun queryLocalInterface(descriptor: String): IInterface? = null

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        data.setDataPosition(0)
        return target.transact(code, data, reply, flags)
    }
}

/**
 * Android's part for a test or run that pings: the device's network reaches the internet outside any VPN,
 * and the probe service that PingProbeManager asks for is created and bound through a [ParcelingBinder].
 */
fun bindProbeServiceAsAndroidDoes() {
    val application = androidx.test.core.app.ApplicationProvider.getApplicationContext<android.app.Application>()
    val cm = application.getSystemService(android.net.ConnectivityManager::class.java)!!
    val caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance()
    org.robolectric.Shadows.shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
    org.robolectric.Shadows.shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
    cm.allNetworks.forEach { org.robolectric.Shadows.shadowOf(cm).setNetworkCapabilities(it, caps) }
    val service = org.robolectric.Robolectric.setupService(app.dodo.dalnetro.ping.AndroidPingProbeService::class.java)
    val intent = android.content.Intent(application, app.dodo.dalnetro.ping.AndroidPingProbeService::class.java)
    org.robolectric.Shadows.shadowOf(application).setComponentNameAndServiceForBindService(
        android.content.ComponentName(application, app.dodo.dalnetro.ping.AndroidPingProbeService::class.java),
        ParcelingBinder(service.onBind(intent)))
}
