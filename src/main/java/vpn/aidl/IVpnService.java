/*
 * Declares the binder-facing contract for a VPN service: boolean flag setters, status and state
 * queries, links to related service and callback objects, and callback registration. Because it
 * extends IInterface, every implementation must also supply asBinder.
 */
package vpn.aidl;

import android.content.Intent;
import android.os.Bundle;
import android.os.IInterface;

public interface IVpnService extends IInterface {
   void setDebug(boolean value);

   void startIntent(Intent intent, int requestCode);

   void onIntent(Intent intent);

   boolean isActive();

   void setMuted(boolean value);

   boolean isConnected();

   boolean isBound();

   IVpnService getService();

   IVpnService getDelegate();

   IVpnCallback getPrimaryCallback();

   IVpnCallback getCallback();

   int getVersion();

   boolean isStarted();

   boolean isRestarting();

   void setAutoStart(boolean value);

   boolean isPaused();

   boolean isEnabled();

   /**
    * Status comes back as a Bundle, which is Parcelable and so can cross a binder call.
    */
   Bundle getStatus();

   String getName();

   IVpnCallback getListener();

   void setRetry(boolean value);

   boolean hasPermission();

   boolean isReady();

   void registerCallback(IVpnCallback callback);

   void unregisterCallback(IVpnCallback callback);

   int getState();
}
