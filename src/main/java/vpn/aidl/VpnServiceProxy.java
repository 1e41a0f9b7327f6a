/*
 * Exposes an IBinder as an IVpnService by handing the binder, descriptor and code unchanged to
 * BaseBinderProxy.
 */
package vpn.aidl;

import android.os.IBinder;

import ipc.BaseBinderProxy;

public final class VpnServiceProxy extends BaseBinderProxy implements IVpnService {
   public VpnServiceProxy(IBinder binder, String descriptor, int code) {
      super(binder, descriptor, code);
   }
}
