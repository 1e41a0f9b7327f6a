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
