/*
 * Runnable that holds one of two jobs, chosen by the constructor that set kind. Kind 0 runs a
 * stats tick on a V2RayService and only logs any Throwable it throws. Kind 1 checks that the
 * caller has the app's own uid and records in preferences that proxy notification setup ran. It
 * then calls e_2.l when enabled, or e_2.v when disabled and the current delegate is the services
 * package. The session is completed with null in every case.
 */
package vpn.platform;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Binder;
import android.util.Log;

import io.flutter.plugin.platform.e_2;

import prefs.NotificationPreferences;

import session.VpnSession;

public final class VpnStartupTask implements Runnable {
   public final int kind;
   public final Context context;
   public final boolean enabled;
   /**
    * Holds a V2RayService when kind is 0 and a VpnSession when kind is 1; run casts by kind, so
    * the two must match.
    */
   public final Object target;

   public VpnStartupTask(Context context, boolean enabled, VpnSession session) {
      this.kind = 1;
      this.context = context;
      this.enabled = enabled;
      this.target = session;
   }

   public VpnStartupTask(V2RayService service, Context context, boolean enabled) {
      this.kind = 0;
      this.target = service;
      this.context = context;
      this.enabled = enabled;
   }

   @Override
   public final void run() {
      switch (this.kind) {
         case 0:
            V2RayService service = (V2RayService) this.target;
            try {
               service.tickStats(this.context, this.enabled);
            } catch (Throwable e) {
               // A failed tick is logged here and never propagates out of run.
               Log.w("V2rayCoreManager", "Stats tick failed", e);
            }
            return;
         default:
            VpnSession session = (VpnSession) this.target;
            try {
               // Only calls from the app's own uid may change the notification delegate.
               if (Binder.getCallingUid() != this.context.getApplicationInfo().uid) {
                  Log.e("FirebaseMessaging", "error configuring notification delegate for package " + this.context.getPackageName());
                  return;
               }
               SharedPreferences.Editor editor = NotificationPreferences.getPreferences(this.context).edit();
               // This is written before the delegate calls, so the flag is set even if those calls
               // throw.
               editor.putBoolean("proxy_notification_initialized", true);
               editor.apply();
               NotificationManager manager = this.context.getSystemService(NotificationManager.class);
               if (this.enabled) {
                  e_2.l(manager);
               } else if ("com.google.android.gms".equals(manager.getNotificationDelegate())) {
                  e_2.v(manager);
               }
            } finally {
               // This runs on every path, including the early uid-mismatch return and any
               // exception, so the session is always completed.
               session.complete(null);
            }
      }
   }
}
