package app.dodo.dalnetro.ping;

import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import checks.Objects2;

import collections.Lists;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.diagnostics.MessageDispatcher;

import ping.support.KillProcessTask;
import ping.support.OrderComparator;
import ping.support.PingWorker;
import ping.support.ProbeWatchdog;

public final class AndroidPingProbeService extends Service
{
    /**
     * Shared by all instances in the process; it hands out serviceIds and tracks which instance is
     * being watched.
     */
    public static final ProbeWatchdog watchdog = new ProbeWatchdog(0);

    public final long serviceId;
    public final Handler mainHandler;
    public final ExecutorService executor;
    public final ConcurrentHashMap activeProbes;
    public final java.util.concurrent.Semaphore probeLimiter;
    public final Messenger messenger;

    public android.net.Network boundNetwork;
    public String boundInterface;

    public AndroidPingProbeService()
    {
        ProbeWatchdog wd = watchdog;
        synchronized (wd)
        {
            long current = wd.nextCheck;
            // A positive nextCheck with no recorded error means the previous instance never
            // settled, so its id becomes the watched one.
            if (current > 0 && (Long) wd.error == null)
            {
                wd.error = current;
            }
            // Ids start at 1 and grow by one per instance, so a later instance always has a larger
            // id.
            long next = wd.deadline + 1;
            wd.deadline = next;
            wd.nextCheck = next;
            this.serviceId = next;
        }
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.executor = Executors.newFixedThreadPool(2);
        this.activeProbes = new ConcurrentHashMap();
        // One permit, so at most one probe holds the limiter at a time.
        this.probeLimiter = new java.util.concurrent.Semaphore(1);

        Handler msgHandler = new Handler(
            Looper.getMainLooper(),
            new MessageDispatcher(3, this)
        );
        this.messenger = new Messenger(msgHandler);
    }

    /**
     * Failures are swallowed because the receiving side may already be gone.
     */
    public static void sendResult(Messenger messenger, String str, Long l, String str2)
    {
        try
        {
            Message message = Message.obtain((Handler) null, 4);
            Bundle bundle = new Bundle();
            bundle.putString("id", str);
            if (l != null)
            {
                bundle.putLong("rawMs", l);
            }
            if (str2 != null)
            {
                bundle.putString("error", str2);
            }
            message.setData(bundle);
            messenger.send(message);
        }
        catch (Throwable unused) {}
    }

    /**
     * Only ids up to nextCheck count. With nothing recorded, only the newest instance (id equal to
     * nextCheck) may claim itself as watched.
     */
    public final void terminateIfIdle()
    {
        ProbeWatchdog wd = watchdog;
        long token = this.serviceId;
        Long watchedToken = null;
        computed:
        synchronized (wd)
        {
            if (token > 0)
            {
                long next = wd.nextCheck;
                if (token <= next)
                {
                    Long current = (Long) wd.error;
                    if (current == null)
                    {
                        if (token != next)
                        {
                            break computed;
                        }
                        wd.error = token;
                    }
                    watchedToken = (Long) wd.error;
                }
            }
        }
        if (watchedToken == null)
        {
            return;
        }
        long watchedLong = watchedToken;
        // The kill task is posted even when the process is not killed right away; it fires after
        // 2.2 seconds.
        this.mainHandler.postDelayed(new KillProcessTask(watchedLong), 2200L);
        // Kills at once only when this instance is the watched one and has no probes in flight.
        if (watchedLong == this.serviceId && this.activeProbes.isEmpty())
        {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        Objects2.checkParameter(intent, "intent");
        IBinder binder = this.messenger.getBinder();
        Objects2.checkValue(binder, "getBinder(...)");
        return binder;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // An instance that is not due skips network binding and goes straight to the idle check.
        if (!watchdog.isDue(this.serviceId))
        {
            terminateIfIdle();
            return;
        }
        ConnectivityManager cm = (ConnectivityManager)
                getSystemService(ConnectivityManager.class);

        android.net.Network[] networks = cm.getAllNetworks();
        Objects2.checkValue(networks, "getAllNetworks(...)");

        List candidates = new ArrayList();
        for (android.net.Network net : networks)
        {
            android.net.NetworkCapabilities caps = cm.getNetworkCapabilities(net);
            if (caps != null)
            {
                // A network qualifies only with both capabilities and without the excluded
                // transport; the comparator then picks the first.
                if (caps.hasCapability(12)
                        && !caps.hasTransport(4)
                        && caps.hasCapability(15))
                {
                    candidates.add(net);
                }
            }
        }

        OrderComparator cmp = new OrderComparator(0, cm);
        List sorted = Lists.sortedWith(cmp, candidates);
        android.net.Network lanNet = (android.net.Network) Lists.firstOrNull(sorted);

        if (lanNet != null)
        {
            // This binds the whole process, not just this service; the fields stay null if binding
            // fails.
            if (cm.bindProcessToNetwork(lanNet))
            {
                this.boundNetwork = lanNet;
                android.net.LinkProperties lp = cm.getLinkProperties(lanNet);
                // The interface name is null when the network has no link properties.
                this.boundInterface = (lp != null) ? lp.getInterfaceName() : null;
            }
        }
    }

    @Override
    public void onDestroy()
    {
        Iterable probes = this.activeProbes.values();
        Objects2.checkValue(probes, "<get-values>(...)");
        Iterator it = probes.iterator();
        while (it.hasNext())
        {
            PingWorker probe = (PingWorker) it.next();
            // Probes are cancelled before shutdownNow so each can report its cancellation first.
            probe.cancel("cancelled");
        }
        this.executor.shutdownNow();
        terminateIfIdle();
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        Objects2.checkParameter(intent, "intent");
        Iterable probes = this.activeProbes.values();
        Objects2.checkValue(probes, "<get-values>(...)");
        Iterator it = probes.iterator();
        while (it.hasNext())
        {
            PingWorker probe = (PingWorker) it.next();
            probe.cancel("cancelled");
        }
        terminateIfIdle();
        // Returning false means onRebind is never called; a new client gets a fresh onBind.
        return false;
    }
}
