/*
 * Starts a local rescue proxy core for an outbound config before an absolute deadline, or returns
 * null when it can't. connect deep-copies the config, resolves its hosts through the system
 * resolver into dns.hosts, sanitizes and analyzes the result, and refuses it if there is any
 * blocker. It then makes up to three attempts to pick a free loopback port, build an Endpoint from
 * two random strings, open a profile around it and start the core. A static one-permit semaphore
 * lets only one caller proceed at a time. Every exit that does not return a started core releases
 * the permit, while a successful call leaves it taken.
 */
package app.rescue;

import kotlin.jvm.functions.Function2;
import app.json.ConfigJsonUtils;
import app.json.XrayCore;
import app.json.OpenedProfile;
import app.json.XrayProfileOpener;
import app.dodo.dalnetro.core.RustXrayNative;
import app.log.NetworkHelper;
import kotlin.Triple;

import android.util.Log;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RescueLauncher implements Launcher {
    /**
     * Receiver of the systemResolve calls made through dnsResolver, shared by every instance.
     */
    public static final MutablePreferences resolverHost = new MutablePreferences();
    /**
     * Holds a single permit shared by all instances, so only one connect call at a time gets past
     * tryAcquire until the permit is released.
     */
    public static final Semaphore rescueSlots = new Semaphore(1);
    public final Function2 dnsResolver;

    public RescueLauncher() {
        // Wraps resolverHost.systemResolve(List, long) as a two-argument function whose Map result
        // is read as host name to address list.
        this.dnsResolver = (hosts, timeout) -> resolverHost.systemResolve((List) hosts, (Long) timeout);
    }

    /**
     * deadlineMillis is an absolute deadline in milliseconds on the System.nanoTime clock, since every check
     * compares it with nanoTime / 1000000.
     */
    @Override // app.rescue.Launcher
    public final ReleasableResource connect(JSONObject outbound, long deadlineMillis) {
        try {
            Object resolved;
            boolean allHostsListed;
            Map resolvedHosts;
            // set once the slot is handed over together with a started core
            boolean handedOff = false;
            // If the native core failed to load, give up before touching the semaphore.
            if (RustXrayNative.INSTANCE.getLoadError() != null) {
                return null;
            }
            long nowMillis = System.nanoTime() / 1000000;
            // remainingMillis is the time left, so a deadline 5000 ms ahead waits at most 5000 ms for the
            // permit, and a passed deadline returns null without waiting.
            long remainingMillis = deadlineMillis - nowMillis;
            if (remainingMillis <= 0 || !rescueSlots.tryAcquire(remainingMillis, TimeUnit.MILLISECONDS)) {
                return null;
            }
            try {
                // The string round trip makes a deep copy, so the edits below never reach the
                // caller's object.
                JSONObject config = new JSONObject(outbound.toString());
                Object dnsValue = config.opt("dns");
                JSONObject dns = dnsValue instanceof JSONObject ? (JSONObject) dnsValue : null;
                if (dns == null) {
                    dns = new JSONObject();
                }
                Object hostsValue = dns.opt("hosts");
                JSONObject hosts = hostsValue instanceof JSONObject ? (JSONObject) hostsValue : null;
                if (hosts == null) {
                    hosts = new JSONObject();
                }
                List outboundHosts = ConfigJsonUtils.outboundHosts(config);
                ArrayList unresolved = new ArrayList();
                // Only hosts without an existing dns.hosts entry are sent to the resolver, so
                // entries already present are kept as given.
                for (Object host : outboundHosts) {
                    if (!hosts.has((String) host)) {
                        unresolved.add(host);
                    }
                }
                // The resolver gets a quarter of the remaining time, with 200 and 2500 ms as
                // bounds: 6000 ms left gives 1500 ms, and 20000 ms left gives 2500.
                long resolveTimeout = kotlin.ranges.RangesKt.coerceIn((deadlineMillis - (System.nanoTime() / 1000000)) / 4, 200L, 2500L);
                try {
                    resolved = (Map) this.dnsResolver.invoke(unresolved, Long.valueOf(resolveTimeout));
                } catch (Throwable th) {
                    resolved = NetworkHelper.asFailure(th);
                }
                // A resolver failure falls back to the w_2.c map instead of aborting, so the core
                // still runs with whatever host entries existed already.
                if (resolved instanceof kotlin.Result) {
                    resolvedHosts = java.util.Collections.emptyMap();
                } else {
                    resolvedHosts = (Map) resolved;
                }
                for (Map.Entry entry : (Set<Map.Entry>) resolvedHosts.entrySet()) {
                    String host = (String) entry.getKey();
                    Collection addresses = (List) entry.getValue();
                    // Hosts that resolved to no address are left out, so no empty array is
                    // written.
                    if (!addresses.isEmpty()) {
                        hosts.put(host, new JSONArray(addresses));
                    }
                }
                // The rebuilt dns object keeps only hosts, dropping any other keys the original
                // dns object had, and dns is removed when there is nothing to list.
                if (hosts.length() == 0) {
                    config.remove("dns");
                } else {
                    config.put("dns", new JSONObject().put("hosts", hosts));
                }
                ConfigJsonUtils.normalize(config);
                Triple analysis = ConfigJsonUtils.adaptForNewCore(config);
                ((List) analysis.getSecond()).addAll(ConfigJsonUtils.normalizeOutboundConfig((JSONObject) analysis.getFirst()));
                // The permit is released here by hand because this return is not covered by the
                // catch below.
                if (!((List) analysis.getThird()).isEmpty()) {
                    Log.w("AcmeRescue", "rescue core refused the channel (" + ((List) analysis.getThird()).size() + " blocker(s))");
                    rescueSlots.release();
                    return null;
                }
                // true when every outbound host has an entry under dns hosts
                List configHosts = ConfigJsonUtils.outboundHosts(config);
                // An empty host list also yields false; the flag is later passed to
                // CoreStopAction.
                if (!configHosts.isEmpty()) {
                    allHostsListed = true;
                    if (!configHosts.isEmpty()) {
                        Iterator it = configHosts.iterator();
                        while (it.hasNext()) {
                            if (!hosts.has((String) it.next())) {
                                allHostsListed = false;
                                break;
                            }
                        }
                    }
                } else {
                    allHostsListed = false;
                }
                int attempt = 0;
                // Each attempt checks the deadline first, and a failed start moves on to the next
                // attempt with a newly picked port.
                while (attempt < 3) {
                    if ((System.nanoTime() / 1000000) >= deadlineMillis) {
                        if (!handedOff) {
                            rescueSlots.release();
                        }
                        return null;
                    }
                    Object port;
                    try {
                        InetAddress loopback = InetAddress.getByAddress(new byte[]{127, 0, 0, 1});
                        ServerSocket serverSocket = new ServerSocket(0, 1, loopback);
                        int localPort;
                        try {
                            localPort = serverSocket.getLocalPort();
                            port = Integer.valueOf(localPort);
                        } catch (Throwable th2) {
                            kotlin.io.CloseableKt.closeFinally(serverSocket, th2);
                            throw th2;
                        }
                        if (localPort <= 0) {
                            port = null;
                        }
                        serverSocket.close();
                    } catch (Throwable th3) {
                        port = NetworkHelper.asFailure(th3);
                    }
                    // An error while probing, or a non-positive port, ends the call with null
                    // instead of retrying.
                    if (port instanceof kotlin.Result) {
                        port = null;
                    }
                    Integer freePort = (Integer) port;
                    if (freePort != null) {
                        int portNumber = freePort.intValue();
                        // Two separate 16-byte random values are turned into strings by m_2.a0
                        // with MappingFunction(20), and the first string, the port and the second
                        // string form the Endpoint.
                        byte[] firstBytes = new byte[16];
                        Endpoint.random.nextBytes(firstBytes);
                        String firstToken = hex(firstBytes);
                        byte[] secondBytes = new byte[16];
                        Endpoint.random.nextBytes(secondBytes);
                        String secondToken = hex(secondBytes);
                        Endpoint endpoint = new Endpoint(firstToken, portNumber, secondToken);
                        OpenedProfile profile;
                        try {
                            // A failure to open the profile ends the call rather than trying
                            // again.
                            profile = XrayProfileOpener.INSTANCE.openProfile(endpoint.buildConfig((JSONObject) analysis.getFirst()), (kotlin.jvm.functions.Function1) new CoreStopAction(allHostsListed));
                        } catch (Exception unused) {
                            Log.w("AcmeRescue", "rescue core did not take the channel");
                            if (!handedOff) {
                                rescueSlots.release();
                            }
                            return null;
                        }
                        try {
                            try {
                                profile.getCore().start();
                                handedOff = true;
                                return new ReleasableResource(endpoint, profile.getCore());
                            } catch (Throwable th4) {
                                profile.getCore().close();
                            }
                        } catch (Throwable th6) {
                            // Errors from closing are absorbed so the loop can continue.
                            NetworkHelper.asFailure(th6);
                        }
                    } else {
                        if (!handedOff) {
                            rescueSlots.release();
                        }
                        return null;
                    }
                    attempt++;
                }
                Log.w("AcmeRescue", "rescue core did not start");
                if (!handedOff) {
                    rescueSlots.release();
                }
                return null;
            } catch (Throwable th5) {
                // Any unexpected throw releases the permit unless a started core was already
                // returned, and is then rethrown.
                if (!handedOff) {
                    rescueSlots.release();
                }
                throw th5;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // lowercase hex of the bytes (MappingFunction kind 20 joined without separator)
    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) {
            out.append(String.format("%02x", b));
        }
        return out.toString();
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
