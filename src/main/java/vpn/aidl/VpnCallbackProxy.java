/*
 * Exposes an IBinder as an IVpnCallback by handing the binder, descriptor and code unchanged to
 * BaseBinderProxy.
 */
package vpn.aidl;

import android.os.IBinder;

import ipc.BaseBinderProxy;

public final class VpnCallbackProxy extends BaseBinderProxy implements IVpnCallback {
   public VpnCallbackProxy(IBinder binder, String descriptor, int code) {
      super(binder, descriptor, code);
   }
}
