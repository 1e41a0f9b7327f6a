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
import kotlin.Pair;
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
     * j is an absolute deadline in milliseconds on the System.nanoTime clock, since every check
     * compares it with nanoTime / 1000000.
     */
    @Override // app.rescue.Launcher
    public final ReleasableResource connect(JSONObject jSONObject, long j) {
        try {
            Object f;
            boolean z;
            Map mapSystemResolve;
            // set once the slot is handed over together with a started core
            boolean handedOff = false;
            // If the native core failed to load, give up before touching the semaphore.
            if (RustXrayNative.INSTANCE.getLoadError() != null) {
                return null;
            }
            long jNanoTime = System.nanoTime() / 1000000;
            // j2 is the time left, so a deadline 5000 ms ahead waits at most 5000 ms for the
            // permit, and a passed deadline returns null without waiting.
            long j2 = j - jNanoTime;
            if (j2 <= 0 || !rescueSlots.tryAcquire(j2, TimeUnit.MILLISECONDS)) {
                return null;
            }
            try {
                // The string round trip makes a deep copy, so the edits below never reach the
                // caller's object.
                JSONObject jSONObject2 = new JSONObject(jSONObject.toString());
                Object objOpt = jSONObject2.opt("dns");
                JSONObject jSONObject3 = objOpt instanceof JSONObject ? (JSONObject) objOpt : null;
                if (jSONObject3 == null) {
                    jSONObject3 = new JSONObject();
                }
                Object objOpt2 = jSONObject3.opt("hosts");
                JSONObject jSONObject4 = objOpt2 instanceof JSONObject ? (JSONObject) objOpt2 : null;
                if (jSONObject4 == null) {
                    jSONObject4 = new JSONObject();
                }
                JSONObject jSONObject5 = jSONObject4;
                List listX = ConfigJsonUtils.outboundHosts(jSONObject2);
                ArrayList arrayList = new ArrayList();
                // Only hosts without an existing dns.hosts entry are sent to the resolver, so
                // entries already present are kept as given.
                for (Object obj : listX) {
                    if (!jSONObject5.has((String) obj)) {
                        arrayList.add(obj);
                    }
                }
                // The resolver gets a quarter of the remaining time, with 200 and 2500 ms as
                // bounds: 6000 ms left gives 1500 ms, and 20000 ms left gives 2500.
                long jCoerceLongIn = kotlin.ranges.RangesKt.coerceIn((j - (System.nanoTime() / 1000000)) / 4, 200L, 2500L);
                try {
                    f = (Map) this.dnsResolver.invoke(arrayList, Long.valueOf(jCoerceLongIn));
                } catch (Throwable th) {
                    f = NetworkHelper.asFailure(th);
                }
                // A resolver failure falls back to the w_2.c map instead of aborting, so the core
                // still runs with whatever host entries existed already.
                if (f instanceof kotlin.Result) {
                    mapSystemResolve = java.util.Collections.emptyMap();
                } else {
                    mapSystemResolve = (Map) f;
                }
                for (Map.Entry entry : (Set<Map.Entry>) mapSystemResolve.entrySet()) {
                    String str = (String) entry.getKey();
                    Collection value = (List) entry.getValue();
                    // Hosts that resolved to no address are left out, so no empty array is
                    // written.
                    if (!value.isEmpty()) {
                        jSONObject5.put(str, new JSONArray(value));
                    }
                }
                // The rebuilt dns object keeps only hosts, dropping any other keys the original
                // dns object had, and dns is removed when there is nothing to list.
                if (jSONObject5.length() == 0) {
                    jSONObject2.remove("dns");
                } else {
                    jSONObject2.put("dns", new JSONObject().put("hosts", jSONObject5));
                }
                ConfigJsonUtils.normalize(jSONObject2);
                Triple analysis = ConfigJsonUtils.adaptForNewCore(jSONObject2);
                ((List) analysis.getSecond()).addAll(ConfigJsonUtils.normalizeOutboundConfig((JSONObject) analysis.getFirst()));
                // The permit is released here by hand because this return is not covered by the
                // catch below.
                if (!((List) analysis.getThird()).isEmpty()) {
                    Log.w("AcmeRescue", "rescue core refused the channel (" + ((List) analysis.getThird()).size() + " blocker(s))");
                    rescueSlots.release();
                    return null;
                }
                // true when every outbound host has an entry under dns hosts
                List listX2 = ConfigJsonUtils.outboundHosts(jSONObject2);
                // An empty host list also yields false; the flag is later passed to
                // CoreStopAction.
                if (!listX2.isEmpty()) {
                    z = true;
                    if (!listX2.isEmpty()) {
                        Iterator it = listX2.iterator();
                        while (it.hasNext()) {
                            if (!jSONObject5.has((String) it.next())) {
                                z = false;
                                break;
                            }
                        }
                    }
                } else {
                    z = false;
                }
                int i = 0;
                // Each attempt checks the deadline first, and a failed start moves on to the next
                // attempt with a newly picked port.
                while (i < 3) {
                    if ((System.nanoTime() / 1000000) >= j) {
                        if (!handedOff) {
                            rescueSlots.release();
                        }
                        return null;
                    }
                    Object port;
                    try {
                        InetAddress byAddress = InetAddress.getByAddress(new byte[]{127, 0, 0, 1});
                        ServerSocket serverSocket = new ServerSocket(0, 1, byAddress);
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
                    Integer num = (Integer) port;
                    if (num != null) {
                        int iIntValue = num.intValue();
                        // Two separate 16-byte random values are turned into strings by m_2.a0
                        // with MappingFunction(20), and the first string, the port and the second
                        // string form the Endpoint.
                        byte[] bArr = new byte[16];
                        Endpoint.random.nextBytes(bArr);
                        String str3 = hex(bArr);
                        byte[] bArr2 = new byte[16];
                        Endpoint.random.nextBytes(bArr2);
                        String str4 = hex(bArr2);
                        Pair pair = new Pair(str3, str4);
                        String str5 = (String) pair.component1();
                        Endpoint endpoint = new Endpoint(str5, iIntValue, (String) pair.component2());
                        OpenedProfile profile;
                        try {
                            // A failure to open the profile ends the call rather than trying
                            // again.
                            profile = XrayProfileOpener.INSTANCE.openProfile(endpoint.buildConfig((JSONObject) analysis.getFirst()), (kotlin.jvm.functions.Function1) new CoreStopAction(z));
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
                    i++;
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
