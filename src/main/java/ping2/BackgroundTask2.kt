/*
 * Runs one of many small background or UI jobs, chosen by an integer mode, with three untyped
 * slots holding that job's inputs. The secondary constructors put their arguments into the slots
 * in the order the matching branch reads them. run() casts each slot back to the type that branch
 * expects, so each mode must be paired with correctly typed values. Several branches hand work on:
 * the pairing accept loop starts one mode-6 instance per connection on the server's executor, and
 * other branches post results to the UI thread or to dispatchers. Shared state lives in the
 * objects passed in, such as the pairing server's busy flag.
 */
package ping2

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import app.dodo.dalnetro.MainActivity
import app.dodo.dalnetro.R
import app.dodo.dalnetro.geo.GeoFiles
import app.dodo.dalnetro.home.CounterIncrementRunner
import app.dodo.dalnetro.home.SubscriptionItem
import app.dodo.dalnetro.settings.AppSettings
import actions.DispatchLambda
import app.dodo.dalnetro.settings.SettingsUpdateTask
import app.dodo.dalnetro.settings.UiDispatcher
import app.layout.BlockRules
import app.layout.BlockManager
import app.layout.BlocksResult
import app.layout.ChangeStore
import app.layout.InboxMessage
import app.layout.PublicContentClient
import app.layout.ProviderRepository
import app.layout.RuleRecord
import app.layout.SimpleRule
import app.directory.BackendDirectory
import app.directory.Directory
import app.subscription.FailedFetch
import app.subscription.LinkTransform
import actions.ActionCallback
import actions.ActionRunner3
import actions.ActionRunner4
import actions.ErrorKeys
import actions.InitialValueProvider
import actions.LocalStrings
import actions.SwitchFunction2
import actions2.RemoteNotificationManager
import app.log.NetworkHelper
import app.vpn.VpnToggle
import app.vpn.VpnToggleHandler
import app.filetree.FontConfigFactory
import app.filetree.NetworkIcons
import common.ScheduleCallback
import common.VpnLauncher
import dialogs.UiResultRunner
import fontloading.FontMetadataLoader
import fontloading.LoaderCallback
import app.rescue.ConfigImporter
import app.rescue.UpdateAction
import intents.IntentHandler
import mainactions.ActivityTask
import app.provider.TaskRunner
import pairing.LocalPairingServer
import pairing.Pairing
import pairing.ConnectUiState
import pairing.PairRejected
import pairing.PairSendStatus
import pairing.PairSent
import pairing.PairUnreachable
import pingview.PingResultView
import startup.BackgroundFontLoader
import tasks.ResultCallback
import transport.EventScheduler
import transport.PersistEventTask
import transportmodel.TransportDestination
import transportmodel.TransportEvent
import java.io.BufferedInputStream
import java.net.Inet4Address
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ThreadPoolExecutor
import org.json.JSONObject

/**
 * The three slots have no fixed meaning; each mode casts them to its own types when run()
 * executes. A value of the wrong type therefore fails with a ClassCastException only at run time,
 * not at construction.
 */
class BackgroundTask2(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val mode: Int,
) : Runnable {

    /**
     * Reorders the arguments so that second holds the backend id and third holds the directory,
     * matching the casts in mode 2.
     */
    constructor(
        provider: SwitchFunction2,
        bootstrap: BackendDirectory,
        backendId: String,
    ) : this(provider, backendId, bootstrap, 2)

    /**
     * Applies the same reordering as the mode-2 constructor, but the caller chooses the mode.
     */
    constructor(
        provider: Any?,
        bootstrap: Any?,
        backendId: String,
        token: Int,
    ) : this(provider, backendId, bootstrap, token)

    /**
     * Stores entries, context and state in the slot order that collectGeoEntries reads: the list
     * first, the Context second and the target third. The mode is 14.
     */
    constructor(
        entries: List<*>,
        composer: androidx.compose.runtime.P_2,
        context: Context,
        state: androidx.compose.runtime.n0_2,
    ) : this(entries, context, state, 14)

    /** The mode-18 schedule callback; the other modes leave it null. */
    private var callback: ScheduleCallback? = null

    /**
     * Keeps scheduler, destination and event in the slot order that scheduleEvent casts, under
     * mode 18, and keeps the callback that scheduleEvent tells of the outcome.
     */
    constructor(
        scheduler: EventScheduler,
        destination: TransportDestination,
        callback: ScheduleCallback,
        event: TransportEvent,
    ) : this(scheduler, destination, event, 18) {
        this.callback = callback
    }

    override fun run() {
        when (mode) {
            0 -> {
                // Timeout check for a pending request. It acts only if the entry stored under this
                // id is still the exact same object (reference equality). If a newer request has
                // replaced it under the same id, that newer request is left alone.
                val manager = first as RequestTracker
                val id = second as String
                val request = third
                if (manager.pendingRequests[id] === request) {
                    // Sends the message first, then fails the request, then schedules the next
                    // check. This means every expired request triggers another scheduled check.
                    manager.sendMessage(2, id)
                    manager.failRequest(id, "timeout")
                    manager.scheduleTimeoutCheck()
                }
            }
            1 -> {
                val block = first as PingResultView
                block.show(
                    second as ConfigRegistry,
                    third as PingPresentation,
                )
            }
            2 -> {
                val provider = first as SwitchFunction2
                val backendId = second as String
                val bootstrapClient = third as BackendDirectory
                // Tries each candidate origin in turn. The first response with a non-retryable
                // status decides the result, and the provider is always invoked exactly once at
                // the end.
                val origins = bootstrapClient.candidateOrigins()
                val api = PublicContentClient
                val markSuccess: (String) -> Unit = bootstrapClient::reportSuccess
                val markFailure: (String) -> Unit = bootstrapClient::reportFailure
                // Stays PRIMARY if no origin yields a usable answer, for example when every origin
                // fails or none of them uses https.
                var latest: BlocksResult = SimpleRule.PRIMARY
                for (origin in origins) {
                    // Only https origins are contacted; any other origin is skipped without being
                    // reported as a success or a failure.
                    if (!origin.startsWith("https://")) {
                        continue
                    }
                    val endpoint = origin
                        .substringBeforeLast('/') +
                        "/api/provider-content/v1/blocks"
                    val response = try {
                        api.fetch(
                            endpoint,
                            ProviderRepository.buildHeaders(backendId),
                        )
                    } catch (_: java.io.IOException) {
                        // An I/O error counts against this origin, and the loop moves on to the
                        // next candidate.
                        markFailure(origin)
                        continue
                    } catch (_: Exception) {
                        // Any other exception stops the whole loop and reports whatever latest
                        // holds at that point.
                        break
                    }
                    if (Directory
                            .isRetryableStatus(response.code)
                    ) {
                        // A retryable status is treated like a network failure, so the next origin
                        // is tried.
                        markFailure(origin)
                        continue
                    }
                    markSuccess(origin)
                    val body = response.body as ByteArray?
                    latest = when {
                        response.code == 304 -> {
                            SimpleRule.SECONDARY
                        }
                        response.code == 200 && body != null -> {
                            BlockRules.parseRules(body)
                                ?.let {
                                    RuleRecord(
                                        it,
                                        body.toString(Charsets.UTF_8),
                                        (response.etag as String?)?.takeIf { tag ->
                                            tag.toByteArray(Charsets.UTF_8).size <= 200
                                        },
                                    )
                                }
                                ?: SimpleRule.PRIMARY
                        }
                        else -> SimpleRule.PRIMARY
                    }
                    // Any origin that reaches this point ends the search, even when the result is
                    // PRIMARY.
                    break
                }
                provider.invoke(latest)
            }
            3 -> {
                val context = first as Context
                // The wrapped callback carries the second and third slots through to whatever runs
                // after the restart.
                VpnToggle.restartVpn(
                    context,
                    ActionCallback(7, second, third),
                )
            }
            4 -> {
                val service = first as ConfigImporter
                val handler = second as String
                val config = third as Pair<*, *>
                // Submits a refresh only if the host still maps the id in config.second to the
                // name in config.first. If that mapping changed in the meantime, the job does
                // nothing.
                if (service.host.nameFor(config.second as String) == config.first) {
                    service.submit(
                        handler,
                        UpdateAction.REFRESH,
                        config.first as String,
                        config.second as String,
                        null,
                        true,
                    )
                }
            }
            5 -> {
                val serverSocket = first as ServerSocket
                val server = second as LocalPairingServer
                val activity = third as Pairing
                // Accept loop for the pairing server. It runs until the socket is closed or accept
                // throws, which also happens when another thread closes the socket.
                while (!serverSocket.isClosed) {
                    val socket = runCatching {
                        serverSocket.accept()
                    }.getOrNull() ?: break
                    // Each connection is handled as a mode-6 task on the server's executor, so a
                    // slow client does not block later accepts.
                    server.executor.execute(
                        BackgroundTask2(
                            server,
                            socket,
                            activity,
                            6,
                        ),
                    )
                }
            }
            6 -> {
                val server = first as LocalPairingServer
                val socket = second as Socket
                val expectedToken = (third as Pairing).token
                // This flag belongs to the server and is shared by every connection, so it limits
                // the server to one import at a time.
                val busy = server.running
                // The use block closes the socket on every path, including every early return
                // below.
                socket.use {
                    // A client that stalls for 15 seconds makes a read throw. That ends this
                    // connection without sending a response.
                    socket.soTimeout = 15_000
                    val input = BufferedInputStream(
                        socket.getInputStream(),
                    )
                    // If the peer closes the connection before sending a request line, nothing is
                    // written back.
                    val requestLine = LocalPairingServer.readLine(input) ?: return@use
                    val headers = mutableMapOf<String, String>()
                    while (true) {
                        // The connection ended before the blank line closing the headers.
                        val line = LocalPairingServer.readLine(input) ?: return@use
                        // A blank line ends the header block.
                        if (line.isEmpty()) {
                            break
                        }
                        val colon = line.indexOf(':')
                        // Lines with no colon, or with a colon at position zero, are ignored.
                        // Header names are lowercased so that lookups below do not depend on case;
                        // a repeated header keeps its last value.
                        if (colon > 0) {
                            headers[
                                line.substring(0, colon).trim().lowercase(),
                            ] = line
                                .substring(colon + 1)
                                .trim()
                        }
                    }
                    // For example, "POST /import?token=x HTTP/1.1" gives the method POST, the
                    // target "/import?token=x" and the path "/import". When the target has no '?',
                    // the whole target is the path.
                    val parts = requestLine.split(' ')
                    val method = parts.getOrNull(0)?.uppercase()
                    val target = parts.getOrNull(1).orEmpty()
                    val path = target.substringBefore('?', target)
                    if (method != "POST" || path != "/import") {
                        LocalPairingServer.writeResponse(
                            socket,
                            404,
                            JSONObject().put("ok", false),
                        )
                        return@use
                    }
                    // The header wins when present; the query parameter is only a fallback.
                    val token = headers["x-dodo-token"]?.trim()
                        ?: Uri
                            .parse("http://h$target")
                            .getQueryParameter("token")
                            ?.trim()
                    // An empty or missing token, or any mismatch with the pairing token, gets a
                    // 401.
                    if (token.isNullOrEmpty() || token != expectedToken) {
                        LocalPairingServer.writeResponse(
                            socket,
                            401,
                            JSONObject().put("ok", false),
                        )
                        return@use
                    }
                    // Claims the shared flag atomically. A second import arriving while one is
                    // running gets a 409 and never touches the importer.
                    if (!busy.compareAndSet(false, true)) {
                        LocalPairingServer.writeResponse(
                            socket,
                            409,
                            JSONObject()
                                .put("ok", false)
                                .put(
                                    "error",
                                    "import_in_progress",
                                ),
                        )
                        return@use
                    }
                    // Everything after a successful claim runs inside try, so the finally block
                    // clears the flag on every return path, including the 400 and 500 replies.
                    try {
                        val length = headers["content-length"]?.toIntOrNull() ?: -1
                        // A missing or unparsable Content-Length becomes -1 and is rejected. The
                        // accepted range is 0 to 1,048,576 bytes.
                        if (length < 0 || length >= 1_048_577) {
                            LocalPairingServer.writeResponse(
                                socket,
                                400,
                                JSONObject().put("ok", false),
                            )
                            return@use
                        }
                        val payloadBytes = ByteArray(length)
                        var offset = 0
                        // Reads until the declared length is reached or the stream ends early. A
                        // short stream leaves offset below length.
                        while (offset < length) {
                            val read = input.read(
                                payloadBytes,
                                offset,
                                length - offset,
                            )
                            if (read < 0) {
                                break
                            }
                            offset += read
                        }
                        // Only the bytes actually received are parsed. For example, if 100 bytes
                        // are declared but 60 arrive, 60 bytes are decoded. Invalid JSON or a
                        // missing "payload" field gives null here; a non-string payload is turned
                        // into its JSON text.
                        val payload = runCatching {
                            JSONObject(
                                payloadBytes.copyOf(offset)
                                    .toString(Charsets.UTF_8),
                            )
                                .opt("payload")
                                ?.toString()
                                ?.trim()
                        }.getOrNull()
                        if (payload.isNullOrEmpty()) {
                            LocalPairingServer.writeResponse(
                                socket,
                                400,
                                JSONObject().put("ok", false),
                            )
                            return@use
                        }
                        // An exception thrown by the importer, or a result that is not a
                        // ConnectUiState, becomes a 500.
                        val result = runCatching {
                            server.importer.importPayload(payload) as ConnectUiState
                        }.getOrElse {
                            LocalPairingServer.writeResponse(
                                socket,
                                500,
                                JSONObject().put("ok", false),
                            )
                            return@use
                        }
                        when {
                            // Success takes priority over inProgress. Any result that is neither
                            // one is reported as a 422 with the importer's reason, or "other" when
                            // no reason is given.
                            result.success -> {
                                LocalPairingServer.writeResponse(
                                    socket,
                                    200,
                                    JSONObject().put("ok", true),
                                )
                            }
                            result.inProgress -> {
                                LocalPairingServer.writeResponse(
                                    socket,
                                    409,
                                    JSONObject()
                                        .put("ok", false)
                                        .put(
                                            "error",
                                            "import_in_progress",
                                        ),
                                )
                            }
                            else -> {
                                LocalPairingServer.writeResponse(
                                    socket,
                                    422,
                                    JSONObject()
                                        .put("ok", false)
                                        .put("error", "import_failed")
                                        .put(
                                            "reason",
                                            result.reason ?: "other",
                                        ),
                                )
                            }
                        }
                    } finally {
                        // Releases the server-wide flag so the next import can proceed.
                        busy.set(false)
                    }
                }
            }
            7 -> {
                val activity = first as Context
                val profileId = second as String
                val handler = third as VpnToggleHandler
                var enabled = false
                var attempt = 0
                // Polls for up to 80 rounds with a 100 ms sleep between them, about 8 seconds in
                // total, waiting for the profile to show up among the connected backends.
                while (attempt < 80) {
                    if (VpnToggle.getConnectedBackends(activity)
                            .contains(profileId)
                    ) {
                        enabled = true
                        break
                    }
                    try {
                        Thread.sleep(100)
                    } catch (_: InterruptedException) {
                        Thread.currentThread().interrupt()
                        break
                    }
                    attempt++
                }
                if (enabled) {
                    // The profile is marked enabled only when it was actually seen connected.
                    VpnToggle.markVpnEnabled(activity, profileId)
                }
                // The handler is always completed once, with true or false, whether or not the
                // profile connected.
                handler.complete(enabled)
            }
            8 -> {
                val result = first as ConnectUiState
                val host = third as MainActivity
                val sentBy = second as String
                // On success the sheet is closed and a toast is shown before the profile data is
                // reloaded. A short follow-up task is then posted to the window's decor view with
                // an 80 ms delay.
                if (result.success) {
                    host.closePairingSheet()
                    val message = host.getString(R.string.tv_pair_connected)
                    host.showToast(message)
                    host.reloadProfiles()
                    host.refreshState()
                    host
                        .getWindow()
                        .getDecorView()
                        .postDelayed(
                            androidx.activity.d_2(
                                10,
                                host,
                            ),
                            80,
                        )
                } else {
                    val error = result.error
                    // A failed result without an error object shows nothing.
                    if (error != null) {
                        host.logError(
                            error,
                            "tv_pair",
                        )
                        // A known error key, looked up using the error and sentBy, gives text in
                        // the language from the saved settings. Otherwise the error formats its
                        // own message in the activity's current language.
                        val key = ErrorKeys.keyFor(
                            error,
                            sentBy,
                        )
                        val message = if (key != null) {
                            LocalStrings.get(
                                AppSettings
                                    .load(host)
                                    .language,
                                key,
                            )
                        } else {
                            error.message(host.currentLanguage())
                        }
                        host.showErrorMessage(message)
                    }
                }
            }
            9 -> {
                val activity = first as MainActivity
                val sentBy = second as String?
                val selectedIds = third as List<*>
                // If loading fails, the job continues with an empty list, so no per-source tasks
                // run.
                val stores = runCatching {
                    activity.getSubscriptionRepository().loadAll()
                }.getOrElse { emptyList() }
                // Only the stores whose id appears in selectedIds get their own background task.
                val sources = stores.filter { it.id in selectedIds }
                // Each submission, and each step below, sits in its own runCatching, so a rejected
                // task or a throwing step does not stop the steps after it.
                sources.forEach { source ->
                    runCatching {
                        RemoteNotificationManager.executor.execute(
                            ActionRunner3(
                                ActionRunner4(5, activity, source),
                                3,
                            ),
                        )
                    }
                }
                runCatching {
                    RemoteNotificationManager.executor.execute(
                        ActionRunner3(
                            ActivityTask(activity, 4),
                            3,
                        ),
                    )
                }
                runCatching {
                    // Subscriptions and blocks are applied from all loaded stores, not only the
                    // selected ones.
                    val manager = BlockManager.getInstance(activity)
                    manager.applySubscriptions(stores, false)
                    manager.applyBlocks(stores, false)
                }
                // The extra background task runs only when sentBy is non-null.
                sentBy?.let { identifier ->
                    runCatching {
                        BlockManager.runInBackground(
                            ActionRunner4(
                                8,
                                BlockManager.getInstance(activity),
                                identifier,
                            ),
                        )
                    }
                }
            }
            10 -> {
                val host = first as MainActivity
                val tunnelId = second as String
                val subscriptionId = third as String
                // The delete runs on the calling thread. Only whether it threw is passed to the
                // UI-thread task, together with the subscription id.
                val success = runCatching {
                    host.getAppStore().delete(tunnelId)
                }.isSuccess
                host.runOnUiThread(
                    TaskRunner(
                        success,
                        host,
                        subscriptionId,
                    ),
                )
            }
            11 -> {
                val provider = first as Context
                val backendId = second as String
                val oldBackendId = third as String
                VpnLauncher.start(
                    provider,
                    backendId,
                    oldBackendId,
                    null,
                    InitialValueProvider(14),
                )
            }
            12 -> {
                var result = PairSendStatus.FAILED
                val host = first as MainActivity
                val backendId = second as SubscriptionItem
                val activity = third as Pairing
                // Finds the stored profile with the same id as the item. A load failure or no
                // match gives null.
                val profile =
                    runCatching {
                        val backends = host.getSubscriptionRepository().loadAll()
                        for (i in backends.indices) {
                            val candidate = backends[i]
                            if (candidate.id ==
                                backendId.id
                            ) {
                                return@runCatching candidate
                            }
                        }
                        null
                    }.getOrNull()
                // The text to send is picked in order: the profile's share text, then its trimmed
                // URL if non-empty, then the item's entries joined with newlines.
                val destination =
                    profile?.shareText ?: profile?.url?.let {
                        it
                            .trim()
                            .takeIf(String::isNotEmpty)
                    } ?: backendId.entries.joinToString(
                        separator = "\n",
                        transform = LinkTransform(15),
                    )
                // A blank destination skips sending entirely, so the result stays FAILED.
                if (!destination.isNullOrBlank()) {
                    val title = backendId.title
                    val pairingHost = activity.hostAddress
                    // Prefer a Wi-Fi or Ethernet network on the same IPv4 subnet as the TV,
                    // otherwise the first such network that has link properties.
                    val network: Network? = runCatching {
                        val connectivity = host.getSystemService(ConnectivityManager::class.java)
                            ?: return@runCatching null
                        var fallback: Network? = null
                        for (candidate in connectivity.allNetworks) {
                            val capabilities = connectivity.getNetworkCapabilities(candidate)
                            // Only networks that are not VPNs and use Wi-Fi or Ethernet are
                            // considered.
                            if (capabilities != null &&
                                !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
                                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) &&
                                (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
                            ) {
                                // Networks without link properties are skipped and never become
                                // the fallback.
                                val linkProperties = connectivity.getLinkProperties(candidate) ?: continue
                                for (address in linkProperties.linkAddresses) {
                                    val ipv4 = address.address as? Inet4Address ?: continue
                                    val hostAddress = ipv4.hostAddress ?: continue
                                    val prefixLength = address.prefixLength
                                    val targetAddress = NetworkHelper.parseIpv4(pairingHost) ?: continue
                                    val localAddress = NetworkHelper.parseIpv4(hostAddress) ?: continue
                                    if (prefixLength in 0..32) {
                                        val mask = if (prefixLength == 0) {
                                            0L
                                        } else {
                                            (0xffffffffL shl (32 - prefixLength)) and 0xffffffffL
                                        }
                                        if ((targetAddress and mask) == (localAddress and mask)) {
                                            return@runCatching candidate
                                        }
                                    }
                                }
                                // The first eligible network is remembered, so it can be used when
                                // no network shares the TV's subnet.
                                if (fallback == null) {
                                    fallback = candidate
                                }
                            }
                        }
                        // This is null when no eligible network exists, and then only the unbound
                        // attempt below is made.
                        fallback
                    }.getOrNull()
                    val firstAttempt = network?.let {
                        NetworkHelper.sendPairRequest(activity, destination, title, it)
                    }
                    // The request is sent again without binding it to a network if there was no
                    // bound attempt or the bound attempt found the TV unreachable. Any other
                    // answer from the bound attempt is kept as it is.
                    val config = if (firstAttempt == null || firstAttempt is PairUnreachable) {
                        NetworkHelper.sendPairRequest(activity, destination, title, null)
                    } else {
                        firstAttempt
                    }
                    // Rejections map by HTTP code: 401 means the pairing code changed, 409 means
                    // busy, and 422 is split by reason. Any other code keeps the current result,
                    // which is FAILED.
                    result = when (config) {
                        PairSent -> PairSendStatus.SENT
                        PairUnreachable -> PairSendStatus.UNREACHABLE
                        is PairRejected ->
                            when (config.code) {
                                401 -> PairSendStatus.CODE_CHANGED
                                409 -> PairSendStatus.BUSY
                                422 ->
                                    when (config.reason) {
                                        "offline" ->
                                            PairSendStatus.TV_OFFLINE
                                        "expired" ->
                                            PairSendStatus.TV_EXPIRED
                                        "device_limit" ->
                                            PairSendStatus.TV_DEVICE_LIMIT
                                        "no_servers" ->
                                            PairSendStatus.TV_NO_SERVERS
                                        null ->
                                            PairSendStatus.TV_FAILED_NO_REASON
                                        else ->
                                            PairSendStatus.TV_FAILED
                                    }
                                else -> result
                            }
                    }
                }
                // Every status maps to a string resource, and the UI-thread task receives both the
                // status and the message id.
                val message = when (result) {
                    PairSendStatus.SENT ->
                        R.string.tv_pair_send_sent
                    PairSendStatus.FAILED ->
                        R.string.tv_pair_send_failed
                    PairSendStatus.UNREACHABLE ->
                        R.string.tv_pair_send_unreachable
                    PairSendStatus.BUSY ->
                        R.string.tv_pair_send_busy
                    PairSendStatus.CODE_CHANGED ->
                        R.string.tv_pair_send_code_changed
                    PairSendStatus.TV_EXPIRED ->
                        R.string.tv_pair_send_tv_expired
                    PairSendStatus.TV_DEVICE_LIMIT ->
                        R.string.tv_pair_send_tv_device_limit
                    PairSendStatus.TV_OFFLINE ->
                        R.string.tv_pair_send_tv_offline
                    PairSendStatus.TV_NO_SERVERS ->
                        R.string.tv_pair_send_tv_no_servers
                    PairSendStatus.TV_FAILED ->
                        R.string.tv_pair_send_tv_failed
                    PairSendStatus.TV_FAILED_NO_REASON ->
                        R.string.tv_pair_send_tv_failed_no_reason
                }
                host.runOnUiThread(
                    UiResultRunner(
                        result,
                        host,
                        message,
                        5,
                    ),
                )
            }
            13 -> {
                (first as MainActivity).onFetchFailed(
                    second as String,
                    third as FailedFetch,
                )
            }
            14 -> {
                collectGeoEntries()
            }
            15 -> {
                val activity = first as RemoteNotificationManager
                val message = second as InboxMessage
                val unreadCount = third
                // A failure to record the message is ignored, and the counter task is posted
                // regardless.
                runCatching {
                    activity.recordMessage(message.id)
                }
                DispatchLambda.post(CounterIncrementRunner(unreadCount, 6))
            }
            16 -> {
                finishSettingsUpdate()
            }
            17 -> {
                val handler = first as IntentHandler
                val intent = second as Intent
                val callback = third as ResultCallback
                // The callback is released in finally, so whoever waits on it is unblocked even if
                // handling the intent throws.
                try {
                    handler.handle(intent)
                } finally {
                    callback.setResult(null)
                }
            }
            18 -> {
                scheduleEvent()
            }
            else -> {
                val initializer = first as BackgroundFontLoader
                val loadedCallback = second as NetworkIcons
                val executor = third as ThreadPoolExecutor
                try {
                    // With no font provider this throws at once, and the catch block below reports
                    // the failure.
                    val provider = FontConfigFactory.create(initializer.appContext)
                        ?: throw RuntimeException(
                            "EmojiCompat font provider not available on this device.",
                        )
                    val metadataLoader = provider.metadataLoader as FontMetadataLoader
                    // The executor is set while holding the loader's own lock, so that code
                    // synchronizing on that lock sees the new value.
                    synchronized(metadataLoader.lock) {
                        metadataLoader.executor = executor
                    }
                    provider.metadataLoader.load(
                        LoaderCallback(
                            loadedCallback,
                            executor,
                        ),
                    )
                } catch (throwable: Throwable) {
                    // Any failure during setup is reported to the callback, and the executor is
                    // shut down because nothing will use it.
                    loadedCallback.onFailed(throwable)
                    executor.shutdown()
                }
            }
        }
    }

    /**
     * Reads the stored info for each name and keeps an entry only if a read succeeded and the info
     * has a version or an update time. It then posts label and info pairs in the original order to
     * the UI dispatcher. A name whose read throws is dropped rather than failing the whole list.
     */
    private fun collectGeoEntries() {
        val activity = second as Context
        val target = third
        val entries = (first as List<Pair<String, String>>).mapNotNull {
            (name, label) ->
            val descriptor = runCatching {
                GeoFiles.readInfo(
                    activity,
                    name,
                )
            }.getOrNull()
            val info =
                descriptor?.takeIf {
                    it.version != null || it.updatedAt != null
                }
            info?.let { label to it }
        }
        UiDispatcher.post(ActionRunner4(22, entries, target))
    }

    /**
     * Commits the store, ignoring any error, and then always posts the follow-up task with the
     * store, version and target. The follow-up therefore runs even when the commit failed.
     */
    private fun finishSettingsUpdate() {
        val store = first as ChangeStore
        val version = second
        val target = third
        runCatching { store.commit() }
        DispatchLambda.post(
            SettingsUpdateTask(
                store,
                version,
                target,
                1,
            ),
        )
    }

    /**
     * Looks up the destination's backend by name and lets that backend decorate the event. The
     * decorated event is then persisted inside the scheduler's guarded critical section. The
     * callback gets null on success, or the error.
     */
    private fun scheduleEvent() {
        val scheduler = first as EventScheduler
        val destination = second as TransportDestination
        val backendName = destination.backendName
        val event = third as TransportEvent
        val logger = EventScheduler.LOGGER
        try {
            val backend = scheduler.backendRegistry.get(backendName)
            // An unregistered backend name is logged as a warning, and nothing is persisted.
            if (backend == null) {
                val message = "Transport backend '$backendName' is not registered"
                logger.warning(message)
                callback?.onSchedule(IllegalArgumentException(message))
                return
            }
            val decorated = backend.decorate(event)
            scheduler.guard.runCriticalSection(
                PersistEventTask(scheduler, destination, decorated, 0),
            )
            callback?.onSchedule(null)
        } catch (e: Exception) {
            logger.warning("Error scheduling event " + e.message)
            callback?.onSchedule(e)
        }
    }
}
