/*
 * Answers Flutter MethodChannel calls from the Dart side with Android VPN control and queries. The
 * mode fixed at construction picks one of three families of methods. Mode 0 goes to
 * handleAndroidVpnCall, which covers generation-token reservations, server selection, connect and
 * disconnect, subscription deletion, widget preparation and small device queries. Mode 1 reports
 * on and starts or stops the AmneziaWG engine through AmneziaWgRemoteService.STATE and
 * VpnStateController. Any other mode does the same for the ralsavo backend through
 * ralsavo_state.properties, VpnStateController and Libbox. Shared state lives in the
 * "FlutterSharedPreferences" file, and the reads and writes made here hold NorroFenStore.lock.
 * Calls that act on a reservation take the positive generation token that an earlier reserve call
 * returned, and they answer "bad_args" when it is missing or not positive.
 */
package channel;


import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.TrafficStats;
import android.net.Uri;
import android.provider.Settings;
import android.util.AtomicFile;
import android.util.Log;

import app.dodo.dalnetro.MainActivity;
import app.dodo.dalnetro.vpn.AmneziaWgRemoteService;
import app.dodo.dalnetro.vpn.RalsaVoVPNService;

import app.functional.ResultCallback;




import io.nekohasekai.libbox.Libbox;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import vpn.control.VpnPrefsWriter;
import vpn.control.ReservationState;
import vpn.control.ReservedServerSelection;
import vpn.control.VpnStateController;
import vpn.control.NorroFenStore;
import vpn.control.VpnToggle;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

/**
 * Routes each incoming call by its mode field and then by call.method. Most branches answer the
 * Result before returning. Connect and disconnect hand the Result to a VpnResultCallback, and the
 * AmneziaWG start and stop hand it to a ChannelReplyTask on a new thread. Unknown method names,
 * and a null method, are answered with notImplemented.
 */
public final class VpnMethodChannelHandler implements MethodChannel.MethodCallHandler {
    /**
     * 0 selects handleAndroidVpnCall, 1 selects the AmneziaWG branch, and any other value selects
     * the ralsavo branch in onMethodCall. It is set once in the constructor.
     */
    public final int mode;
    /**
     * Provides the application context, the shared preferences, the permission check,
     * startActivity and the package name that the branches use.
     */
    public final MainActivity activity;

    public VpnMethodChannelHandler(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    /**
     * Handles the mode-0 calls. Every argument is read defensively: call.arguments counts only
     * when it is a Map, and each entry counts only when it has the expected type, so a wrong-typed
     * value is treated as missing. Generation tokens are accepted from any Number and must be
     * positive. Blank strings count as missing wherever isBlank is checked.
     */
    private final void handleAndroidVpnCall(MethodCall call, MethodChannel.Result result) {
        MainActivity activity = this.activity;
        int defaultMode = MainActivity.DEFAULT_MODE;
        String method = call.method;
        // A null method name skips the switch and is answered by notImplemented at the end.
        if (method != null) {
            switch (method) {
                case "isAndroidTv": {
                    Boolean television = activity.isTelevision();
                    result.success(television);
                    return;
                }
                case "isAndroidCameraPermissionGranted": {
                    // checkSelfPermission returns 0 (PERMISSION_GRANTED) only when the camera
                    // permission is held, so the answer is a plain Boolean.
                    Boolean granted = activity.checkSelfPermission("android.permission.CAMERA") == 0;
                    result.success(granted);
                    return;
                }
                // Needs a positive "generation" and takes an optional "backend". Whatever
                // NorroFenStore.beginPreparing returns is sent back to Dart unchanged.
                case "advanceAndroidVpnIntentIfCurrent": {
                    Object arguments = call.arguments;
                    Map args = arguments instanceof Map ? (Map) arguments : null;
                    Object generationArg = args != null ? args.get("generation") : null;
                    // Any Number is accepted and cut to a long. A Dart int arrives as Integer or
                    // Long, and a stray 3.7 would become 3. Strings such as "5" are rejected.
                    Number generationNumber = generationArg instanceof Number ? (Number) generationArg : null;
                    Long generation = generationNumber != null ? generationNumber.longValue() : null;
                    Object backendArg = args != null ? args.get("backend") : null;
                    String backend = backendArg instanceof String ? (String) backendArg : null;
                    // A generation of 0, a negative one or a missing one leads to the "bad_args"
                    // error below. The store is not touched in that case.
                    if (generation != null && generation > 0L) {
                        VpnToggle vpnToggle = VpnToggle.INSTANCE;
                        Context applicationContext = activity.getApplicationContext();
                        long generationValue = generation;
                        Context appContext = applicationContext.getApplicationContext();
                        Long prepared = NorroFenStore.beginPreparing(appContext, generationValue, backend);
                        result.success(prepared);
                        return;
                    }
                    result.error("bad_args", "Missing Android VPN intent token", null);
                    return;
                }
                // Returns byte counters for this app's uid only, read from TrafficStats. They are
                // not limited to VPN traffic.
                case "getAndroidAppTraffic": {
                    kotlin.Pair[] pairs = new kotlin.Pair[2];
                    int uid = activity.getApplicationInfo().uid;
                    // TrafficStats returns UNSUPPORTED (-1) on devices without per-uid accounting,
                    // and that value is passed on as is.
                    pairs[0] = kotlin.TuplesKt.to("rx", TrafficStats.getUidRxBytes(uid));
                    pairs[1] = kotlin.TuplesKt.to("tx", TrafficStats.getUidTxBytes(uid));
                    Map traffic = MapsKt.mapOf(pairs);
                    result.success(traffic);
                    return;
                }
                // Reserves a reconnect or transition without naming a server. The reply has the
                // same three keys as reserveAndroidServerSelection.
                case "reserveAndroidServerSelectionWork": {
                    Object arguments = call.arguments;
                    Map args = arguments instanceof Map ? (Map) arguments : null;
                    VpnToggle vpnToggle = VpnToggle.INSTANCE;
                    Context applicationContext = activity.getApplicationContext();
                    // areEqual against Boolean.TRUE makes only a real Boolean true count. A
                    // missing entry, the string "true" or the number 1 all give false.
                    boolean forceReconnect = args != null ? kotlin.jvm.internal.Intrinsics.areEqual(args.get("forceReconnect"), Boolean.TRUE) : false;
                    kotlin.Pair[] pairs = new kotlin.Pair[3];
                    // The three fields of the returned ReservedServerSelection are copied into a
                    // Map under the keys generation, shouldReconnect and ownsIntent, which is the
                    // form the Dart side receives.
                    ReservedServerSelection selection = VpnToggle.reserveTransition(applicationContext, forceReconnect);
                    Long generation = selection.generation;
                    pairs[0] = new kotlin.Pair("generation", generation);
                    Boolean shouldReconnect = selection.shouldReconnect;
                    pairs[1] = new kotlin.Pair("shouldReconnect", shouldReconnect);
                    Boolean ownsIntent = selection.ownsIntent;
                    pairs[2] = new kotlin.Pair("ownsIntent", ownsIntent);
                    Map reservation = MapsKt.mapOf(pairs);
                    result.success(reservation);
                    return;
                }
                // Reads four values straight from the preferences so that Dart sees what native
                // code stored there. Missing keys come back as null strings and false.
                case "getAndroidVpnPreferenceState": {
                    kotlin.Pair[] pairs = new kotlin.Pair[4];
                    // The file name and the "flutter." key prefix are the ones used by Flutter's
                    // shared_preferences plugin. This is why native and Dart code share these
                    // values. Mode 0 is MODE_PRIVATE.
                    SharedPreferences sharedPreferences = activity.getSharedPreferences("FlutterSharedPreferences", 0);
                    String activeBackend = sharedPreferences.getString("flutter.active_android_vpn_backend", null);
                    pairs[0] = new kotlin.Pair("activeBackend", activeBackend);
                    Boolean vpnEnabled = sharedPreferences.getBoolean("flutter.vpn_enabled", false);
                    pairs[1] = new kotlin.Pair("vpnEnabled", vpnEnabled);
                    String lastServerLink = sharedPreferences.getString("flutter.last_server_link", null);
                    pairs[2] = new kotlin.Pair("lastServerLink", lastServerLink);
                    String lastServerSubscriptionId = sharedPreferences.getString("flutter.last_server_subscription_id", null);
                    pairs[3] = new kotlin.Pair("lastServerSubscriptionId", lastServerSubscriptionId);
                    Map state = MapsKt.mapOf(pairs);
                    result.success(state);
                    return;
                }
                // Starts a new intent for the desired running state and returns the generation
                // token that later calls must present.
                case "reserveAndroidVpnIntent": {
                    Object arguments = call.arguments;
                    Map args = arguments instanceof Map ? (Map) arguments : null;
                    Object desiredArg = args != null ? args.get("desiredRunning") : null;
                    Boolean desiredRunning = desiredArg instanceof Boolean ? (Boolean) desiredArg : null;
                    Object backendArg = args != null ? args.get("backend") : null;
                    String backend = backendArg instanceof String ? (String) backendArg : null;
                    // desiredRunning must be an actual Boolean. backend is optional and may reach
                    // the store as null.
                    if (desiredRunning == null) {
                        result.error("bad_args", "Missing Android VPN desired state", null);
                        return;
                    }
                    VpnToggle vpnToggle = VpnToggle.INSTANCE;
                    Context applicationContext = activity.getApplicationContext();
                    boolean desiredValue = desiredRunning;
                    Context appContext = applicationContext.getApplicationContext();
                    // The long returned here is the token that is passed later to
                    // connectPreparedAndroidVpnIfCurrent, disconnectAndroidVpnIfCurrent,
                    // cancelAndroidVpnIntent and isAndroidVpnIntentCurrent.
                    Long generation = NorroFenStore.beginPreparingTransition(appContext, desiredValue, backend);
                    result.success(generation);
                    return;
                }
                // Reserves a change to a specific server, given by backend, sourceLink and an
                // optional subscriptionId.
                case "reserveAndroidServerSelection": {
                    Object arguments = call.arguments;
                    Map args = arguments instanceof Map ? (Map) arguments : null;
                    Object backendArg = args != null ? args.get("backend") : null;
                    String backend = backendArg instanceof String ? (String) backendArg : null;
                    Object sourceLinkArg = args != null ? args.get("sourceLink") : null;
                    String sourceLink = sourceLinkArg instanceof String ? (String) sourceLinkArg : null;
                    Object subscriptionArg = args != null ? args.get("subscriptionId") : null;
                    String subscriptionId = subscriptionArg instanceof String ? (String) subscriptionArg : null;
                    // A missing subscription id becomes "" so that reserveSelection always gets a
                    // non-null string. backend and sourceLink are still required.
                    if (subscriptionId == null) {
                        subscriptionId = "";
                    }
                    boolean forceReconnect = args != null ? kotlin.jvm.internal.Intrinsics.areEqual(args.get("forceReconnect"), Boolean.TRUE) : false;
                    // isBlank rejects whitespace-only values, so a backend of "  " gives
                    // "bad_args" just as a null one does.
                    if (backend != null && !StringsKt.isBlank(backend) && sourceLink != null && !StringsKt.isBlank(sourceLink)) {
                        VpnToggle vpnToggle = VpnToggle.INSTANCE;
                        kotlin.Pair[] pairs = new kotlin.Pair[3];
                        Context applicationContext = activity.getApplicationContext();
                        ReservedServerSelection selection = VpnToggle.reserveSelection(applicationContext, backend,
                                forceReconnect, sourceLink, subscriptionId);
                        Long generation = selection.generation;
                        pairs[0] = new kotlin.Pair("generation", generation);
                        Boolean shouldReconnect = selection.shouldReconnect;
                        pairs[1] = new kotlin.Pair("shouldReconnect", shouldReconnect);
                        Boolean ownsIntent = selection.ownsIntent;
                        pairs[2] = new kotlin.Pair("ownsIntent", ownsIntent);
                        Map reservation = MapsKt.mapOf(pairs);
                        result.success(reservation);
                        return;
                    }
                    result.error("bad_args", "Missing Android VPN server selection", null);
                    return;
                }
                // Answers true or false and never an error, so Dart can fall back when no settings
                // screen can be opened.
                case "openAndroidAppSettings": {
                    boolean opened = true;
                    try {
                        // Opens the system app-details page for this package, using a "package:"
                        // URI built from getPackageName.
                        activity.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                                Uri.parse("package:" + activity.getPackageName())));
                    } catch (Exception e) {
                        // Any exception from startActivity, such as ActivityNotFoundException,
                        // ends up here and turns the answer into false.
                        opened = false;
                    }
                    Boolean openedValue = opened;
                    result.success(openedValue);
                    return;
                }
                // Passes the expected and new link and subscription straight to
                // NorroFenStore.compareAndSetSelection. There is no presence check here, so any of
                // the four may be null, and the store decides both the swap and the Boolean
                // answer.
                case "compareAndSetAndroidServerSelection": {
                    Object arguments = call.arguments;
                    Map args = arguments instanceof Map ? (Map) arguments : null;
                    Context applicationContext = activity.getApplicationContext();
                    Object expectedLinkArg = args != null ? args.get("expectedSourceLink") : null;
                    String expectedSourceLink = expectedLinkArg instanceof String ? (String) expectedLinkArg : null;
                    Object expectedSubscriptionArg = args != null ? args.get("expectedSubscriptionId") : null;
                    String expectedSubscriptionId = expectedSubscriptionArg instanceof String
                            ? (String) expectedSubscriptionArg : null;
                    Object sourceLinkArg = args != null ? args.get("sourceLink") : null;
                    String sourceLink = sourceLinkArg instanceof String ? (String) sourceLinkArg : null;
                    Object subscriptionArg = args != null ? args.get("subscriptionId") : null;
                    String subscriptionId = subscriptionArg instanceof String ? (String) subscriptionArg : null;
                    Boolean swapped = NorroFenStore.compareAndSetSelection(applicationContext, expectedSourceLink,
                            expectedSubscriptionId, sourceLink, subscriptionId);
                    result.success(swapped);
                    return;
                }
                // Saves a server selection only through the generation that reserved it.
                case "persistAndroidServerSelectionIfCurrent": {
                    Object arguments = call.arguments;
                    Map args = arguments instanceof Map ? (Map) arguments : null;
                    Object generationArg = args != null ? args.get("generation") : null;
                    Number generationNumber = generationArg instanceof Number ? (Number) generationArg : null;
                    Long generation = generationNumber != null ? generationNumber.longValue() : null;
                    Object sourceLinkArg = args != null ? args.get("sourceLink") : null;
                    String sourceLink = sourceLinkArg instanceof String ? (String) sourceLinkArg : null;
                    Object subscriptionArg = args != null ? args.get("subscriptionId") : null;
                    String subscriptionId = subscriptionArg instanceof String ? (String) subscriptionArg : null;
                    // Only the generation is checked. sourceLink and subscriptionId may reach
                    // persistSelection as null, unlike on the connect path, where they default to
                    // "".
                    if (generation != null && generation > 0L) {
                        VpnToggle vpnToggle = VpnToggle.INSTANCE;
                        Context applicationContext = activity.getApplicationContext();
                        Boolean persisted = VpnToggle.persistSelection(applicationContext, generation, sourceLink,
                                subscriptionId);
                        result.success(persisted);
                        return;
                    }
                    result.error("bad_args", "Missing Android VPN intent token", null);
                    return;
                }
                // Drops a prepared intent that Dart no longer wants. The Boolean answer comes from
                // clearPreparing.
                case "cancelAndroidVpnIntent": {
                    Object arguments = call.arguments;
                    Map args = arguments instanceof Map ? (Map) arguments : null;
                    Object generationArg = args != null ? args.get("generation") : null;
                    Number generationNumber = generationArg instanceof Number ? (Number) generationArg : null;
                    Long generation = generationNumber != null ? generationNumber.longValue() : null;
                    if (generation != null && generation > 0L) {
                        VpnToggle vpnToggle = VpnToggle.INSTANCE;
                        Context applicationContext = activity.getApplicationContext();
                        long generationValue = generation;
                        Context appContext = applicationContext.getApplicationContext();
                        Boolean cleared = NorroFenStore.clearPreparing(appContext, generationValue);
                        result.success(cleared);
                        return;
                    }
                    result.error("bad_args", "Missing Android VPN intent token", null);
                    return;
                }
                // Connects using a config that Dart has already built, as long as the given
                // generation is positive and the arguments pass both checks below. The reply comes
                // later through the callback, not from this method.
                case "connectPreparedAndroidVpnIfCurrent": {
                    Object arguments = call.arguments;
                    Map args = arguments instanceof Map ? (Map) arguments : null;
                    Object backendArg = args != null ? args.get("backend") : null;
                    String backend = backendArg instanceof String ? (String) backendArg : null;
                    Object generationArg = args != null ? args.get("generation") : null;
                    Number generationNumber = generationArg instanceof Number ? (Number) generationArg : null;
                    Long generation = generationNumber != null ? generationNumber.longValue() : null;
                    Object configArg = args != null ? args.get("config") : null;
                    String configText = configArg instanceof String ? (String) configArg : null;
                    Object serverNameArg = args != null ? args.get("serverName") : null;
                    String serverNameValue = serverNameArg instanceof String ? (String) serverNameArg : null;
                    // Missing text fields default to "", so VpnPrefsWriter never receives null
                    // for them.
                    String serverName = serverNameValue == null ? "" : serverNameValue;
                    Object sourceLinkArg = args != null ? args.get("sourceLink") : null;
                    String sourceLinkValue = sourceLinkArg instanceof String ? (String) sourceLinkArg : null;
                    String sourceLink = sourceLinkValue == null ? "" : sourceLinkValue;
                    Object subscriptionArg = args != null ? args.get("subscriptionId") : null;
                    String subscriptionValue = subscriptionArg instanceof String ? (String) subscriptionArg : null;
                    String subscriptionId = subscriptionValue == null ? "" : subscriptionValue;
                    Object labelArg = args != null ? args.get("disconnectLabel") : null;
                    String labelValue = labelArg instanceof String ? (String) labelArg : null;
                    String disconnectLabel = labelValue == null ? "" : labelValue;
                    Object blockedArg = args != null ? args.get("blockedApps") : null;
                    // Only a List is accepted, and items that are not strings are dropped. For
                    // example ["a", 5, null] becomes ["a"]. A missing or non-list value gives
                    // null, which is not the same as an empty list, and it is passed to
                    // VpnPrefsWriter that way.
                    Iterable blockedIterable = blockedArg instanceof List ? (List) blockedArg : null;
                    ArrayList<String> blockedApps;
                    if (blockedIterable != null) {
                        blockedApps = new ArrayList<>();
                        for (Object item : blockedIterable) {
                            if (item instanceof String) {
                                blockedApps.add((String) item);
                            }
                        }
                    } else {
                        blockedApps = null;
                    }
                    // The first check needs a non-blank backend and config and a positive
                    // generation, and failing it answers "bad_args". Failing the second check
                    // inside answers false through the callback instead.
                    if (backend != null && !StringsKt.isBlank(backend) && generation != null && generation > 0L && configText != null
                            && !StringsKt.isBlank(configText)) {
                        VpnToggle vpnToggle = VpnToggle.INSTANCE;
                        Context applicationContext = activity.getApplicationContext();
                        long generationValue = generation;
                        // Wraps the channel Result. From here on the answer goes through this
                        // callback, on success and on rejection alike.
                        VpnResultCallback callback = new VpnResultCallback(activity, result, 0);
                        // Only the backends v2ray, amneziawg and ralsavo are accepted. sourceLink
                        // is required here, although the outer check lets an empty one through.
                        if (java.util.Arrays.asList(new String[]{"v2ray", "amneziawg", "ralsavo"}).contains(backend) && generationValue > 0L
                                && !StringsKt.isBlank(configText) && !StringsKt.isBlank(sourceLink)) {
                            Log.i("DoDoVpnToggle", "prepared_connect_received generation=" + generationValue);
                            VpnPrefsWriter config = new VpnPrefsWriter(backend, sourceLink, subscriptionId,
                                    disconnectLabel, configText, serverName, blockedApps);
                            // A newer request for the same generation fails the callback it replaces
                            ResultCallback previous = VpnToggle.callbacksByGeneration.put(generation, callback);
                            if (previous != null) {
                                // An exception from the old callback is caught and wrapped instead
                                // of rethrown, so it cannot stop the new connect from starting.
                                try {
                                    previous.onResult(Boolean.FALSE);
                                } catch (Throwable e) {
                                    kotlin.ResultKt.createFailure(e);
                                }
                            }
                            // Passes desired running true, the backend, the generation, the
                            // prepared VpnPrefsWriter and the selection. The new callback is
                            // reached through callbacksByGeneration, where it was stored just
                            // above.
                            vpnToggle.applyConnectState(applicationContext, Boolean.TRUE, null, backend, true, true,
                                    generation, config, sourceLink, subscriptionId);
                            return;
                        }
                        // The rejection is logged with its generation so it can be matched with
                        // the "prepared_connect_received" line in the log.
                        Log.i("DoDoVpnToggle",
                                "prepared_connect_rejected reason=invalid_arguments generation=" + generationValue);
                        callback.onResult(Boolean.FALSE);
                        return;
                    }
                    result.error("bad_args", "Missing prepared Android VPN config", null);
                    return;
                }
                // Tells Dart whether its token is still the latest intent, so that work from an
                // older token can be dropped.
                case "isAndroidVpnIntentCurrent": {
                    Object arguments = call.arguments;
                    Map args = arguments instanceof Map ? (Map) arguments : null;
                    Object generationArg = args != null ? args.get("generation") : null;
                    Number generationNumber = generationArg instanceof Number ? (Number) generationArg : null;
                    Long generation = generationNumber != null ? generationNumber.longValue() : null;
                    if (generation != null && generation > 0L) {
                        VpnToggle vpnToggle = VpnToggle.INSTANCE;
                        Context applicationContext = activity.getApplicationContext();
                        long generationValue = generation;
                        Context appContext = applicationContext.getApplicationContext();
                        boolean current;
                        if (generationValue <= 0L) {
                            current = false;
                        } else {
                            // The same preference file that the reserve and deletion paths write
                            // to.
                            SharedPreferences sharedPreferences = appContext.getApplicationContext()
                                    .getSharedPreferences("FlutterSharedPreferences", 0);
                            // The read is done under NorroFenStore.lock, the same lock the
                            // surface writes in this class hold. A missing key reads as 0, which
                            // never equals a positive token, so such a token is never current.
                            synchronized (NorroFenStore.lock) {
                                current = sharedPreferences.getLong("flutter.vpn_surface_latest_intent_generation", 0L)
                                        == generationValue;
                            }
                        }
                        Boolean currentValue = current;
                        result.success(currentValue);
                        return;
                    }
                    result.error("bad_args", "Missing Android VPN intent token", null);
                    return;
                }
                // Stops the VPN, but only on behalf of a positive generation token. The reply
                // comes later through the callback.
                case "disconnectAndroidVpnIfCurrent": {
                    Object arguments = call.arguments;
                    Map args = arguments instanceof Map ? (Map) arguments : null;
                    Object generationArg = args != null ? args.get("generation") : null;
                    Number generationNumber = generationArg instanceof Number ? (Number) generationArg : null;
                    Long generation = generationNumber != null ? generationNumber.longValue() : null;
                    if (generation != null && generation > 0L) {
                        VpnToggle vpnToggle = VpnToggle.INSTANCE;
                        Context applicationContext = activity.getApplicationContext();
                        long generationValue = generation;
                        // This callback is built with 1 where the connect path uses 0, and
                        // requestToggle completes it with the outcome of the stop.
                        VpnResultCallback callback = new VpnResultCallback(activity, result, 1);
                        if (generationValue <= 0L) {
                            callback.onResult(Boolean.FALSE);
                            return;
                        }
                        // 936 is the mask of arguments left at their defaults
                        VpnToggle.requestToggle(applicationContext, Boolean.FALSE, callback, generation, 936);
                        return;
                    }
                    result.error("bad_args", "Missing Android VPN intent token", null);
                    return;
                }
                // Completes a subscription deletion. It first asks NorroFenStore to finish the
                // deletion and, if that reserves nothing and the caller asks for a retry, reserves
                // a stop transition here. The answer is the reserved generation, or 0 when there
                // is none.
                case "finalizeAndroidSubscriptionDeletion": {
                    Object arguments = call.arguments;
                    Map args = arguments instanceof Map ? (Map) arguments : null;
                    Object subscriptionArg = args != null ? args.get("subscriptionId") : null;
                    String subscriptionId = subscriptionArg instanceof String ? (String) subscriptionArg : null;
                    Object generationArg = args != null ? args.get("expectedGeneration") : null;
                    Number generationNumber = generationArg instanceof Number ? (Number) generationArg : null;
                    Long expectedGeneration = generationNumber != null ? generationNumber.longValue() : null;
                    Object retryArg = args != null ? args.get("retryFailedStop") : null;
                    Boolean retryValue = retryArg instanceof Boolean ? (Boolean) retryArg : null;
                    // retryFailedStop is true only for an actual Boolean true. Anything else, or a
                    // missing entry, means false.
                    boolean retryFailedStop = retryValue != null ? retryValue.booleanValue() : false;
                    Object linksArg = args != null ? args.get("links") : null;
                    // Non-string items are dropped and toSet merges duplicates, so ["a", "a", 1]
                    // becomes {"a"}.
                    Iterable linksIterable = linksArg instanceof List ? (List) linksArg : null;
                    Set links;
                    if (linksIterable != null) {
                        ArrayList<String> linkList = new ArrayList<>();
                        for (Object item : linksIterable) {
                            if (item instanceof String) {
                                linkList.add((String) item);
                            }
                        }
                        links = CollectionsKt.toSet(linkList);
                    } else {
                        links = null;
                    }
                    // A missing or non-list "links" becomes an empty set here, unlike blockedApps,
                    // which stays null.
                    if (links == null) {
                        links = kotlin.collections.SetsKt.emptySet();
                    }
                    // Needs a non-blank subscription id and a positive expectedGeneration.
                    // Otherwise it answers "bad_args" and does nothing.
                    if (subscriptionId != null && !StringsKt.isBlank(subscriptionId) && expectedGeneration != null
                            && expectedGeneration > 0L) {
                        VpnToggle vpnToggle = VpnToggle.INSTANCE;
                        Context applicationContext = activity.getApplicationContext();
                        long generationValue = expectedGeneration;
                        long deletionGeneration = 0L;
                        Context appContext = applicationContext.getApplicationContext();
                        // The final true argument separates this call from the reserve path, which
                        // passes false. A positive return is a deletion generation that the store
                        // reserved, and it is reconciled and returned.
                        long reserved = NorroFenStore.onSubscriptionDeleted(appContext, subscriptionId, links, true);
                        if (reserved > 0L) {
                            Context reconcileContext = applicationContext.getApplicationContext();
                            vpnToggle.reconcileVpn(reconcileContext);
                            deletionGeneration = reserved;
                        } else if (retryFailedStop) {
                            Object activeBackend;
                            try {
                                Context backendContext = applicationContext.getApplicationContext();
                                // first() throws on an empty list of active backends. The
                                // throwable is caught and kept as a Result failure, so having no
                                // backend leads to stopBackend being null.
                                activeBackend = (String) CollectionsKt.first(VpnToggle.activeBackends(backendContext));
                            } catch (Throwable e) {
                                activeBackend = kotlin.ResultKt.createFailure(e);
                            }
                            // A failure or a null first element gives a null stopBackend, and the
                            // else branch below then answers 0.
                            String stopBackend = (String) (!(activeBackend instanceof kotlin.Result.Failure) ? activeBackend : null);
                            Context storeContext = applicationContext.getApplicationContext();
                            // A stop can only be reserved for a named backend. Without one,
                            // deletionGeneration stays 0.
                            if (generationValue > 0L && stopBackend != null && !StringsKt.isBlank(stopBackend)) {
                                Context prefsContext = storeContext.getApplicationContext();
                                SharedPreferences sharedPreferences = prefsContext.getSharedPreferences(
                                        "FlutterSharedPreferences", 0);
                                synchronized (NorroFenStore.lock) {
                                    long latestGeneration = sharedPreferences.getLong(
                                            "flutter.vpn_surface_latest_intent_generation", 0L);
                                    // The choice comes from the enum's ordinal. Ordinal 0 reserves
                                    // nothing, ordinal 1 writes a stopping transition, and any
                                    // other ordinal throws NoWhenBranchMatchedException. A new
                                    // stop is chosen only when expectedGeneration still equals the
                                    // latest intent generation, so a deletion token that has been
                                    // overtaken gets 0.
                                    int ordinal = (generationValue > 0L && latestGeneration == generationValue
                                            ? ReservationState.RESERVE_NEW_STOP : ReservationState.NONE).ordinal();
                                    if (ordinal != 0) {
                                        if (ordinal != 1) {
                                            throw new kotlin.NoWhenBranchMatchedException();
                                        }
                                        // Reserve a new stop transition with a generation above every known one
                                        long currentTimeMillis = System.currentTimeMillis();
                                        // The result is at least the current time and strictly
                                        // above both stored generations. For example, with
                                        // now=1000, transition=1500 and latest=1200 it gives
                                        // max(1000, 1501)=1501. With now=2000 it gives 2000.
                                        deletionGeneration = Math.max(currentTimeMillis,
                                                Math.max(sharedPreferences.getLong("flutter.vpn_surface_transition_generation",
                                                0L),
                                                sharedPreferences.getLong("flutter.vpn_surface_latest_intent_generation",
                                                0L)) + 1L);
                                        // Writes the latest intent generation and the transition
                                        // generation together, marks a pending "stopping"
                                        // transition for stopBackend and clears the three terminal
                                        // keys. commit() writes synchronously inside the lock, so
                                        // a reader holding NorroFenStore.lock never sees only part
                                        // of this change.
                                        sharedPreferences.edit()
                                                .putLong("flutter.vpn_surface_latest_intent_generation", deletionGeneration)
                                                .putString("flutter.vpn_surface_transition", "stopping")
                                                .putString("flutter.vpn_surface_transition_backend", stopBackend)
                                                .putLong("flutter.vpn_surface_transition_started_at_ms",
                                                currentTimeMillis)
                                                .putLong("flutter.vpn_surface_transition_generation", deletionGeneration)
                                                .putBoolean("flutter.vpn_surface_transition_requires_restart",
                                                false).putString("flutter.vpn_surface_transition_phase", "pending")
                                                .remove("flutter.vpn_surface_terminal_generation")
                                                .remove("flutter.vpn_surface_terminal_desired_running")
                                                .remove("flutter.vpn_surface_terminal_success").commit();
                                    } else {
                                        deletionGeneration = 0L;
                                    }
                                }
                                if (deletionGeneration > 0L) {
                                    // Surfaces are refreshed only after a successful reservation,
                                    // and outside the synchronized block.
                                    NorroFenStore.refreshVpnSurfaces(prefsContext);
                                }
                            } else {
                                deletionGeneration = 0L;
                            }
                            // Reconciling runs only when a stop was actually reserved, as in the
                            // first branch.
                            if (deletionGeneration > 0L) {
                                Context reconcileContext = applicationContext.getApplicationContext();
                                vpnToggle.reconcileVpn(reconcileContext);
                            }
                        }
                        // 0 tells Dart that nothing was reserved. Any positive value is the
                        // deletion token.
                        Long deletionValue = deletionGeneration;
                        result.success(deletionValue);
                        return;
                    }
                    result.error("bad_args", "Missing subscription id or deletion token", null);
                    return;
                }
                // A null ANDROID_ID from the secure settings is sent back as "", so Dart always
                // gets a string.
                case "androidId": {
                    String androidId = Settings.Secure.getString(activity.getContentResolver(), "android_id");
                    String androidIdValue = androidId == null ? "" : androidId;
                    result.success(androidIdValue);
                    return;
                }
                // First step of a subscription deletion. It tells NorroFenStore about the
                // deletion, passing false where the finalize path passes true, and returns the
                // generation the store gives back.
                case "reserveAndroidSubscriptionDeletion": {
                    Object arguments = call.arguments;
                    Map args = arguments instanceof Map ? (Map) arguments : null;
                    Object subscriptionArg = args != null ? args.get("subscriptionId") : null;
                    String subscriptionId = subscriptionArg instanceof String ? (String) subscriptionArg : null;
                    Object linksArg = args != null ? args.get("links") : null;
                    Iterable linksIterable = linksArg instanceof List ? (List) linksArg : null;
                    Set links;
                    if (linksIterable != null) {
                        ArrayList<String> linkList = new ArrayList<>();
                        for (Object item : linksIterable) {
                            if (item instanceof String) {
                                linkList.add((String) item);
                            }
                        }
                        links = CollectionsKt.toSet(linkList);
                    } else {
                        links = null;
                    }
                    if (links == null) {
                        links = kotlin.collections.SetsKt.emptySet();
                    }
                    // Only a non-blank subscription id is required. The links may be an empty set.
                    if (subscriptionId != null && !StringsKt.isBlank(subscriptionId)) {
                        VpnToggle vpnToggle = VpnToggle.INSTANCE;
                        Context applicationContext = activity.getApplicationContext();
                        Context appContext = applicationContext.getApplicationContext();
                        long deletionGeneration = NorroFenStore.onSubscriptionDeleted(appContext, subscriptionId, links,
                                false);
                        // Unlike finalize, reconcileVpn runs here whatever the store returned,
                        // including 0.
                        Context reconcileContext = applicationContext.getApplicationContext();
                        vpnToggle.reconcileVpn(reconcileContext);
                        Long deletionValue = deletionGeneration;
                        result.success(deletionValue);
                        return;
                    }
                    result.error("bad_args", "Missing subscription id", null);
                    return;
                }
                // Writes the connect config into the preferences for later use, without
                // connecting, and only while the saved server still matches. The answer is true
                // only when that write was committed.
                case "prepareAndroidVpnForWidget": {
                    Object arguments = call.arguments;
                    Map args = arguments instanceof Map ? (Map) arguments : null;
                    Object backendArg = args != null ? args.get("backend") : null;
                    String backend = backendArg instanceof String ? (String) backendArg : null;
                    Object configArg = args != null ? args.get("config") : null;
                    String configText = configArg instanceof String ? (String) configArg : null;
                    Object serverNameArg = args != null ? args.get("serverName") : null;
                    String serverNameValue = serverNameArg instanceof String ? (String) serverNameArg : null;
                    String serverName = serverNameValue == null ? "" : serverNameValue;
                    Object sourceLinkArg = args != null ? args.get("sourceLink") : null;
                    String sourceLinkValue = sourceLinkArg instanceof String ? (String) sourceLinkArg : null;
                    String sourceLink = sourceLinkValue == null ? "" : sourceLinkValue;
                    Object subscriptionArg = args != null ? args.get("subscriptionId") : null;
                    String subscriptionValue = subscriptionArg instanceof String ? (String) subscriptionArg : null;
                    String subscriptionId = subscriptionValue == null ? "" : subscriptionValue;
                    Object labelArg = args != null ? args.get("disconnectLabel") : null;
                    String labelValue = labelArg instanceof String ? (String) labelArg : null;
                    String disconnectLabel = labelValue == null ? "" : labelValue;
                    Object blockedArg = args != null ? args.get("blockedApps") : null;
                    Iterable blockedIterable = blockedArg instanceof List ? (List) blockedArg : null;
                    ArrayList<String> blockedApps;
                    if (blockedIterable != null) {
                        blockedApps = new ArrayList<>();
                        for (Object item : blockedIterable) {
                            if (item instanceof String) {
                                blockedApps.add((String) item);
                            }
                        }
                    } else {
                        blockedApps = null;
                    }
                    // Unlike the connect path, a blank sourceLink fails this outer check and
                    // answers "bad_args".
                    if (backend != null && !StringsKt.isBlank(backend) && configText != null && !StringsKt.isBlank(configText)
                            && !StringsKt.isBlank(sourceLink)) {
                        // Stays false for a backend that is not supported or a saved server that
                        // does not match. These cases answer false, not an error.
                        boolean prepared = false;
                        VpnToggle vpnToggle = VpnToggle.INSTANCE;
                        Context applicationContext = activity.getApplicationContext();
                        if (java.util.Arrays.asList(new String[]{"v2ray", "amneziawg", "ralsavo"}).contains(backend) && !StringsKt.isBlank(configText)
                                && !StringsKt.isBlank(sourceLink)) {
                            Context appContext = applicationContext.getApplicationContext();
                            VpnPrefsWriter config = new VpnPrefsWriter(backend, sourceLink, subscriptionId,
                                    disconnectLabel, configText, serverName, blockedApps);
                            if (!StringsKt.isBlank(sourceLink)) {
                                SharedPreferences sharedPreferences = appContext.getApplicationContext()
                                        .getSharedPreferences("FlutterSharedPreferences", 0);
                                // Reading the saved server and writing the config happen under one
                                // NorroFenStore.lock, so a selection change that also holds the
                                // lock cannot come in between them.
                                synchronized (NorroFenStore.lock) {
                                    String storedLink = sharedPreferences.getString("flutter.last_server_link", null);
                                    String currentLink;
                                    if (storedLink != null) {
                                        // The saved values are trimmed, and a missing one becomes
                                        // "", before they are compared with the trimmed arguments.
                                        currentLink = StringsKt.trim(storedLink).toString();
                                    } else {
                                        currentLink = null;
                                    }
                                    if (currentLink == null) {
                                        currentLink = "";
                                    }
                                    // The saved subscription is read the same way. If it is empty,
                                    // the subscription part of the match below is skipped.
                                    String storedSubscription = sharedPreferences.getString(
                                            "flutter.last_server_subscription_id", null);
                                    String currentSubscription;
                                    if (storedSubscription != null) {
                                        currentSubscription = StringsKt.trim(storedSubscription).toString();
                                    } else {
                                        currentSubscription = null;
                                    }
                                    if (currentSubscription == null) {
                                        currentSubscription = "";
                                    }
                                    // Only write the widget config while the saved server is still this one
                                    if (currentLink.equals(StringsKt.trim(sourceLink).toString())
                                            && (currentSubscription.length() <= 0
                                            || kotlin.jvm.internal.Intrinsics.areEqual(StringsKt.trim(subscriptionId).toString(), currentSubscription))) {
                                        // The match works like this. Saved link "abc " matches
                                        // sourceLink " abc". A saved subscription of "" accepts
                                        // any subscriptionId. A saved subscription "s1" needs a
                                        // trimmed subscriptionId of "s1".
                                        SharedPreferences.Editor editor = sharedPreferences.edit();
                                        // config.invoke puts its fields into the editor, and
                                        // commit() writes them synchronously. The Boolean from
                                        // commit becomes the answer.
                                        config.invoke(editor);
                                        prepared = editor.commit();
                                    }
                                }
                            }
                        }
                        Boolean preparedValue = prepared;
                        result.success(preparedValue);
                        return;
                    }
                    result.error("bad_args", "Missing Android VPN widget config", null);
                    return;
                }
                default:
                    break;
            }
        }
        // Reached for a null method name and for any name not handled above.
        result.notImplemented();
    }

    /**
     * Picks the family of methods from mode, then the branch from call.method. In modes 1 and
     * other, a null or unknown method name gets notImplemented.
     */
    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        int mode = this.mode;
        switch (mode) {
            case 0:
                handleAndroidVpnCall(call, result);
                return;
            // AmneziaWG engine. Status values are read through AmneziaWgRemoteService.STATE, and
            // start and stop go through VpnStateController.INSTANCE.
            case 1: {
                Context context = this.activity;
                int defaultMode = MainActivity.DEFAULT_MODE;
                String method = call.method;
                if (method != null) {
                    switch (method) {
                        case "last_error": {
                            VpnStateController state = AmneziaWgRemoteService.STATE;
                            Context applicationContext = context.getApplicationContext();
                            // A missing or blank last_error is sent as null, never as an empty
                            // string.
                            String property = state.readAmneziaState(applicationContext).getProperty("last_error");
                            Object lastError = property != null && !StringsKt.isBlank(property) ? property : null;
                            result.success(lastError);
                            return;
                        }
                        case "traffic": {
                            VpnStateController state = AmneziaWgRemoteService.STATE;
                            Context applicationContext = context.getApplicationContext();
                            Properties properties = state.readAmneziaState(applicationContext);
                            String rxProperty = properties.getProperty("rx");
                            long rx;
                            Long parsedRx;
                            // A missing or non-numeric "rx" value counts as 0, so a state with no
                            // counters reports {rx: 0, tx: 0}.
                            if (rxProperty != null && (parsedRx = StringsKt.toLongOrNull(rxProperty)) != null) {
                                rx = parsedRx;
                            } else {
                                rx = 0L;
                            }
                            Long rxValue = rx;
                            kotlin.Pair rxPair = new kotlin.Pair("rx", rxValue);
                            // "tx" is parsed with the same rule as rx: a missing or unparsable
                            // value counts as 0.
                            String txProperty = properties.getProperty("tx");
                            long tx = 0L;
                            if (txProperty != null) {
                                Long parsedTx = StringsKt.toLongOrNull(txProperty);
                                if (parsedTx != null) {
                                    tx = parsedTx;
                                }
                            }
                            kotlin.Pair[] pairs = new kotlin.Pair[2];
                            pairs[0] = rxPair;
                            Long txValue = tx;
                            pairs[1] = new kotlin.Pair("tx", txValue);
                            Map traffic = MapsKt.mapOf(pairs);
                            result.success(traffic);
                            return;
                        }
                        case "status": {
                            VpnStateController state = AmneziaWgRemoteService.STATE;
                            Context applicationContext = context.getApplicationContext();
                            Boolean running = state.isAmneziaActive(applicationContext);
                            result.success(running);
                            return;
                        }
                        // stopAmnezia runs on a new Thread. ChannelReplyTask gets the task, the
                        // context and the Result, so the reply comes from that task and not from
                        // this method.
                        case "stop": {
                            Runnable stopTask = () -> VpnStateController.INSTANCE.stopAmnezia(context, true);
                            MethodChannel.Result reply = result;
                            new Thread(new ChannelReplyTask(stopTask, context, reply)).start();
                            return;
                        }
                        // Needs a non-blank "config". serverName is optional and may be passed on
                        // as null.
                        case "start": {
                            Object arguments = call.arguments;
                            Map args = arguments instanceof Map ? (Map) arguments : null;
                            Object configArg = args != null ? args.get("config") : null;
                            String configText = configArg instanceof String ? (String) configArg : null;
                            Object serverNameArg = args != null ? args.get("serverName") : null;
                            String serverName = serverNameArg instanceof String ? (String) serverNameArg : null;
                            // A blank config is rejected at once with "bad_args", and no thread is
                            // started.
                            if (configText != null && !StringsKt.isBlank(configText)) {
                                Runnable startTask = () -> VpnStateController.INSTANCE.startAmnezia(context, configText, serverName, true);
                                MethodChannel.Result reply = result;
                                new Thread(new ChannelReplyTask(startTask, context, reply)).start();
                                return;
                            }
                            result.error("bad_args", "Missing AmneziaWG config", null);
                            return;
                        }
                        // Reads "connected_at_ms" from the AmneziaWG state.
                        case "connected_at": {
                            VpnStateController state = AmneziaWgRemoteService.STATE;
                            Context applicationContext = context.getApplicationContext();
                            String property = state.readAmneziaState(applicationContext).getProperty("connected_at_ms");
                            Object connectedAt = null;
                            if (property != null) {
                                Number number = StringsKt.toLongOrNull(property);
                                // Only a parsed value above 0 is sent. A missing, zero, negative
                                // or non-numeric value gives null, whereas the ralsavo branch
                                // answers 0 for the same cases.
                                if (number != null && number.longValue() > 0L) {
                                    connectedAt = number;
                                }
                            }
                            result.success(connectedAt);
                            return;
                        }
                        default:
                            break;
                    }
                }
                result.notImplemented();
                return;
            }
            // The ralsavo backend. State comes from ralsavo_state.properties in filesDir and from
            // the static fields of VpnStateController.
            default: {
                Context context = this.activity;
                int defaultMode = MainActivity.DEFAULT_MODE;
                // VpnStateController.INSTANCE is the monitor held whenever boxService is checked
                // in this branch.
                VpnStateController lock = VpnStateController.INSTANCE;
                String method = call.method;
                if (method != null) {
                    switch (method) {
                        // The error is looked up in three places, in order: last_error from the
                        // state file, then VpnStateController.coreError, then
                        // Libbox.readServiceError. The last two are tried only while boxService is
                        // set. If all of them are empty, null is sent.
                        case "last_error": {
                            Context applicationContext = context.getApplicationContext();
                            Properties properties = new Properties();
                            // openRead throws when the file is missing. The empty catch then
                            // leaves properties empty, so every lookup falls to its default.
                            File file = new File(applicationContext.getFilesDir(), "ralsavo_state.properties");
                            try (FileInputStream stream = new AtomicFile(file).openRead()) {
                                properties.load(stream);
                            } catch (Exception e) {
                            }
                            String property = properties.getProperty("last_error");
                            // A blank value in the file counts the same as a missing one, so the
                            // checks below can fall back.
                            if (property == null || StringsKt.isBlank(property)) {
                                property = null;
                            }
                            Object lastError = null;
                            if (property == null) {
                                boolean running = true;
                                // If boxService is null there is no running service to ask, and
                                // null is sent.
                                synchronized (lock) {
                                    if (VpnStateController.boxService == null) {
                                        running = false;
                                    }
                                }
                                if (running) {
                                    property = VpnStateController.coreError;
                                    if (property == null || StringsKt.isBlank(property)) {
                                        // Fall back to the error reported by the running sing-box service
                                        try {
                                            // Any exception from Libbox is ignored, and a blank or
                                            // null error is not reported, so the answer can still
                                            // be null.
                                            String value = Libbox.readServiceError().getValue();
                                            if (value != null) {
                                                property = StringsKt.trim(value).toString();
                                            } else {
                                                property = null;
                                            }
                                            if (property != null && !StringsKt.isBlank(property)) {
                                                lastError = property;
                                            }
                                        } catch (Exception e) {
                                        }
                                    } else {
                                        lastError = property;
                                    }
                                }
                            } else {
                                lastError = property;
                            }
                            result.success(lastError);
                            return;
                        }
                        // Sends last_log from the state file. A missing file, a missing key or a
                        // blank value gives null.
                        case "last_log": {
                            Context applicationContext = context.getApplicationContext();
                            Properties properties = new Properties();
                            File file = new File(applicationContext.getFilesDir(), "ralsavo_state.properties");
                            try (FileInputStream stream = new AtomicFile(file).openRead()) {
                                properties.load(stream);
                            } catch (Exception e) {
                            }
                            String property = properties.getProperty("last_log");
                            Object lastLog = null;
                            if (property != null && !StringsKt.isBlank(property)) {
                                lastLog = property;
                            }
                            Object logValue = lastLog == null ? null : lastLog;
                            result.success(logValue);
                            return;
                        }
                        // Reports traffic since the connection's baseline. Each value is the
                        // current counter minus the saved base, and it never goes below 0.
                        case "traffic": {
                            Context applicationContext = context.getApplicationContext();
                            // Unlike the other ralsavo branches, the state here comes through
                            // VpnStateController.readRalsaVoState and not through a direct file
                            // read.
                            Properties properties = VpnStateController.readRalsaVoState(applicationContext);
                            String rxBaseProperty = properties.getProperty("rx_base");
                            long rxBase;
                            Long parsedRxBase;
                            // A missing or unparsable rx_base falls back to the current counter,
                            // so the difference comes out as 0 or very close to it.
                            if (rxBaseProperty != null && (parsedRxBase = StringsKt.toLongOrNull(rxBaseProperty)) != null) {
                                rxBase = parsedRxBase;
                            } else {
                                rxBase = VpnStateController.getRxBytes(applicationContext);
                            }
                            String txBaseProperty = properties.getProperty("tx_base");
                            long txBase;
                            Long parsedTxBase;
                            if (txBaseProperty != null && (parsedTxBase = StringsKt.toLongOrNull(txBaseProperty)) != null) {
                                txBase = parsedTxBase;
                            } else {
                                txBase = VpnStateController.getTxBytes(applicationContext);
                            }
                            // Example: rx_base=1000 and getRxBytes=4500 give 3500. If the counter
                            // has reset to 200 the difference is -800, which is clamped to 0 on
                            // the next line.
                            long rxDelta = VpnStateController.getRxBytes(applicationContext) - rxBase;
                            long rx = rxDelta < 0L ? 0L : rxDelta;
                            long txDelta = VpnStateController.getTxBytes(applicationContext) - txBase;
                            long tx = txDelta >= 0L ? txDelta : 0L;
                            kotlin.Pair[] pairs = new kotlin.Pair[2];
                            Long rxValue = rx;
                            pairs[0] = new kotlin.Pair("rx", rxValue);
                            Long txValue = tx;
                            pairs[1] = new kotlin.Pair("tx", txValue);
                            Map traffic = MapsKt.mapOf(pairs);
                            result.success(traffic);
                            return;
                        }
                        // Running means either that boxService is set or, failing that, that
                        // isRalsaVoServiceRunning reports true.
                        case "status": {
                            boolean running = true;
                            int serviceActive;
                            synchronized (lock) {
                                // boxService is read under the same monitor used in last_error,
                                // and the lock is released before the slower service check.
                                serviceActive = VpnStateController.boxService != null ? 1 : 0;
                            }
                            if (serviceActive == 0) {
                                Context applicationContext = context.getApplicationContext();
                                if (!VpnStateController.INSTANCE.isRalsaVoServiceRunning(applicationContext)) {
                                    running = false;
                                }
                            }
                            Boolean runningValue = running;
                            result.success(runningValue);
                            return;
                        }
                        // stopRalsaVo is given the application context and true. On success the
                        // answer is TRUE.
                        case "stop":
                            try {
                                ExecutorService executor = RalsaVoVPNService.executor;
                                Context applicationContext = context.getApplicationContext();
                                // Called directly on the calling thread, unlike the AmneziaWG
                                // branch. Any Exception is answered as "ralsavo_error" with its
                                // message, or the exception's simple class name when the message
                                // is null.
                                VpnStateController.INSTANCE.stopRalsaVo(applicationContext, true);
                                Boolean stopped = Boolean.TRUE;
                                result.success(stopped);
                                return;
                            } catch (Exception e) {
                                String message = e.getMessage();
                                String errorMessage = message == null ? e.getClass().getSimpleName() : message;
                                result.error("ralsavo_error", errorMessage, null);
                                return;
                            }
                        // Needs a non-blank "config". Ports and serverName are optional.
                        case "start": {
                            Object arguments = call.arguments;
                            Map args = arguments instanceof Map ? (Map) arguments : null;
                            Object configArg = args != null ? args.get("config") : null;
                            String configText = configArg instanceof String ? (String) configArg : null;
                            Object serverNameArg = args != null ? args.get("serverName") : null;
                            String serverName = serverNameArg instanceof String ? (String) serverNameArg : null;
                            Object socksPortArg = args != null ? args.get("socksPort") : null;
                            Number socksPortNumber = socksPortArg instanceof Number ? (Number) socksPortArg : null;
                            // A missing or non-Number port gives 10808 for SOCKS and 10809 for
                            // HTTP. intValue cuts a Double such as 1080.9 down to 1080.
                            int socksPort = socksPortNumber != null ? socksPortNumber.intValue() : 10808;
                            Object httpPortArg = args != null ? args.get("httpPort") : null;
                            Number httpPortNumber = httpPortArg instanceof Number ? (Number) httpPortArg : null;
                            int httpPort = httpPortNumber != null ? httpPortNumber.intValue() : 10809;
                            // A blank config answers "bad_args" and startRalsaVo is not called.
                            if (configText != null && !StringsKt.isBlank(configText)) {
                                try {
                                    ExecutorService executor = RalsaVoVPNService.executor;
                                    Context applicationContext = context.getApplicationContext();
                                    // Runs synchronously on the calling thread, like stop, and
                                    // answers TRUE once it returns. An Exception is reported as
                                    // "ralsavo_error", using the same rule for the message.
                                    VpnStateController.INSTANCE.startRalsaVo(applicationContext, configText, socksPort, httpPort,
                                            serverName, true);
                                    Boolean started = Boolean.TRUE;
                                    result.success(started);
                                    return;
                                } catch (Exception e) {
                                    String message = e.getMessage();
                                    String errorMessage = message == null ? e.getClass().getSimpleName() : message;
                                    result.error("ralsavo_error", errorMessage, null);
                                    return;
                                }
                            }
                            result.error("bad_args", "Missing sing-box config", null);
                            return;
                        }
                        // Unlike the AmneziaWG branch, this reads the key "connected_at" and
                        // always answers with a Long.
                        case "connected_at": {
                            Context applicationContext = context.getApplicationContext();
                            Properties properties = new Properties();
                            File file = new File(applicationContext.getFilesDir(), "ralsavo_state.properties");
                            try (FileInputStream stream = new AtomicFile(file).openRead()) {
                                properties.load(stream);
                            } catch (Exception e) {
                            }
                            String property = properties.getProperty("connected_at");
                            // A missing file, a missing key or a value that does not parse gives
                            // 0, never null.
                            long connectedAt = 0L;
                            if (property != null) {
                                Long parsed = StringsKt.toLongOrNull(property);
                                if (parsed != null) {
                                    connectedAt = parsed;
                                }
                            }
                            Long connectedAtValue = connectedAt;
                            result.success(connectedAtValue);
                            return;
                        }
                        default:
                            break;
                    }
                }
                // Reached for a null method name and for any name the ralsavo branch does not
                // handle.
                result.notImplemented();
                return;
            }
        }
    }
}
