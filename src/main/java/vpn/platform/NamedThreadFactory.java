/*
 * Creates threads for several subsystems, with the name and daemon setting chosen by the kind
 * fixed at construction.
 */
package vpn.platform;

import app.dodo.dalnetro.vpn.AmneziaWgRemoteService;
import app.dodo.dalnetro.vpn.RalsaVoVPNService;
import vpn.control.VpnStateController;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory {
   /**
    * Chooses the branch in newThread: values 0 to 4 each pick a name, and any other value,
    * including negatives, falls to the default control thread.
    */
   public final int kind;

   public NamedThreadFactory(int kind) {
      this.kind = kind;
   }

   @Override
   public final Thread newThread(Runnable r) {
      switch (this.kind){
         case 0:
            Thread t0 = new Thread(r, "V2rayStatsThread");
            // Daemon threads do not keep the JVM alive once all non-daemon threads have ended.
            t0.setDaemon(true);
            return t0;
         case 1:
            // Without setDaemon, the thread inherits the daemon status of whichever thread calls
            // newThread.
            return new Thread(r, "ExoPlayer:AudioTrackReleaseThread");
         case 2:
            Thread t1 = new Thread(r, "dodo-diagnostics-reader");
            t1.setDaemon(true);
            return t1;
         case 3:
            // Reading the static field makes sure the service class is initialized.
            VpnStateController controller = AmneziaWgRemoteService.controller;
            return new Thread(r, "DoDoAmneziaWgLifecycle");
         case 4:
            // Reading the static field makes sure the service class is initialized.
            ExecutorService executor = RalsaVoVPNService.executor;
            return new Thread(r, "DoDoRalsaVoLifecycle");
         default:
            Thread t2 = new Thread(r, "DoDoNorroFenControl");
            t2.setDaemon(true);
            return t2;
      }
   }
}
