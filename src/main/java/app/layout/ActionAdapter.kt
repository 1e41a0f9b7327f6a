/*
 * Runs one of several fixed actions chosen by opcode, using the bound receiver as the target
 * object of that action. The actions store a key/value pair, resolve a list of hosts in parallel
 * under one timeout, set HTTP request headers, react to a change between two focus values on a
 * compose node, and pass subscription and server pairs to MainActivity handlers. The fallback
 * action downloads a small body over pinned HTTPS. It follows at most three redirects, requires
 * every resolved address to be public, caps the body at 1024 bytes and keeps everything under one
 * deadline. Each case casts its own arguments and receiver, so a mismatched receiver throws
 * ClassCastException.
 */
package app.layout

import app.dodo.dalnetro.MainActivity
import app.dodo.dalnetro.geo.GeoDataProvider
import app.dodo.dalnetro.geo.GeoDataUtil
import app.dodo.dalnetro.geo.GeoUrls
import app.dodo.dalnetro.geo.PinnedDigestTimeLeft
import app.dodo.dalnetro.home.ServerItem
import app.dodo.dalnetro.home.SubscriptionItem
import app.json.HostResolver
import app.json.NamedThreadFactory
import app.rescue.RescueFetcher
import app.subscription.ProxyFunction
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.InetAddress
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Ref

/**
 * opcode is fixed at construction and selects the branch in invoke. The remaining parameters go
 * unchanged to FunctionReferenceImpl, which exposes the bound object as this.receiver.
 */
class ActionAdapter(
    arity: Int, receiver: Any?, owner: Class<*>?, name: String?, signature: String?, flags: Int, val opcode: Int,
) : FunctionReferenceImpl(arity, receiver, owner, name, signature, flags), (Any?, Any?) -> Any? {
    /**
     * The side-effect cases return Unit. Opcode 1 returns a host-to-addresses map, opcode 5
     * returns whatever D_2.j returns, and the fallback returns a byte array or null.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        return when (opcode) {
            0 -> {
                val p1 = p1 as String
                // p2 may be null and is passed to put unchanged.
                val p2 = p2 as String?
                (this.receiver as KeyValueStore).put(p1, p2)
                Unit
            }

            1 -> {
                val targetUrls = p1 as List<String>;
                val timeoutMillis = ((p2 as Number).toLong());

                (this.receiver as RescueFetcher).javaClass
                // An empty list returns an empty map without creating a thread pool.
                if (targetUrls.isEmpty()) emptyMap()
                else {
                    // The pool is capped at four threads: ten URLs run four at a time, while two
                    // URLs get two threads.
                    val executor = Executors.newFixedThreadPool(
                        Math.min(targetUrls.size, 4),
                        NamedThreadFactory(17)
                    )
                    try {
                        val resolvers = targetUrls.map { HostResolver(it, 1) }
                        val result = HashMap<String, List<InetAddress?>>()
                        // invokeAll blocks until every task finishes or timeoutMillis passes for
                        // the whole batch. Tasks still running at that point are cancelled, so
                        // their get throws and the task is skipped below.
                        val futures = executor.invokeAll(resolvers, timeoutMillis, TimeUnit.MILLISECONDS)
                        for (future in futures) {
                            // A task that failed or was cancelled on timeout is skipped.
                            val pair = runCatching {
                                future.get() as Pair<String, List<InetAddress?>>
                            }.getOrNull()
                            if (pair != null) {
                                val host = pair.first
                                val addresses = pair.second
                                // Hosts that resolved to no addresses are left out of the map. If
                                // the same host appears twice, the later result overwrites the
                                // earlier one.
                                if (addresses.isNotEmpty()) {
                                    result.put(host, addresses)
                                }
                            }
                        }
                        result
                    } finally {
                        // shutdownNow runs even when an exception escapes, interrupting any worker
                        // still running so pool threads do not outlive the call.
                        executor.shutdownNow()
                    }
                }
            }
            2 ->{
                val p1 = p1 as String?
                val p2 = p2 as String?
                (this.receiver as HttpURLConnection).setRequestProperty(p1, p2)
                Unit
            }
            // Behaves the same as opcode 2: it sets one request property on the receiver
            // connection and returns Unit.
            3 ->{
                val p1 = p1 as String?
                val p2 = p2 as String?
                (this.receiver as HttpURLConnection).setRequestProperty(p1, p2)
                Unit
            }
            4 ->{
                val p1 = p1 as androidx.compose.ui.focus.y_2
                val p2 = p2 as androidx.compose.ui.focus.y_2
                val clickable = this.receiver as androidx.compose.foundation.l0_2
                // Nothing happens unless r_2 on the receiver is true and the b() values of the old
                // state p1 and the new state p2 differ.
                if (clickable.r_2) {
                    val currentValue = p2.b()
                    val previousValue = p1.b()

                    if (currentValue != previousValue) {
                        // The optional v callback receives the new boolean before any other step.
                        clickable.v?.invoke(currentValue)

                        if (currentValue) {
                            // When the value turns on, a coroutine is started via w_2.p on y0()
                            // with j0_2. The k0 lambda passed to i_2.t then fills
                            // bringIntoViewNode, which gets a() called on it and replaces whatever
                            // x held.
                            kotlinx.coroutines.w_2.p(clickable.y0(), null, androidx.compose.foundation.j0_2(clickable, null), 3)
                            val bringIntoViewNode = Ref.ObjectRef<androidx.compose.foundation.lazy.layout.Z_2?>()
                            androidx.compose.ui.node.i_2.t(clickable,
                                androidx.compose.foundation.k0(bringIntoViewNode, clickable))
                            val element = bringIntoViewNode.element
                            element?.a()
                            clickable.x = element
                            val y = clickable.y
                            if (y != null && y.S0().r_2) {
                                clickable.O0()?.let { legacyOnBringIntoView ->
                                    legacyOnBringIntoView.K0(clickable.y)
                                }
                            }
                        } else {
                            // When the value turns off, b() is called on the stored x, x is
                            // cleared, and O0()'s K0 receives null.
                            clickable.x?.b()
                            clickable.x = null
                            clickable.O0()?.let { legacyOnBringIntoView ->
                                legacyOnBringIntoView.K0(null)
                            }
                        }
                        // Runs in both branches, after x has been updated.
                        androidx.compose.ui.node.i_2.o(clickable)

                        clickable.u?.let { interaction ->
                            if (currentValue) {
                                // Any value already in w is first wrapped in e_2 and emitted
                                // through N0, so w never holds more than one d_2. The new d_2 is
                                // then emitted and kept in w, to be wrapped in e_2 again when the
                                // value turns off.
                                clickable.w?.let { oldValue ->
                                    clickable.N0(interaction, androidx.compose.foundation.interaction.e_2(oldValue))
                                    clickable.w = null
                                }
                                val newValue = androidx.compose.foundation.interaction.d_2()
                                clickable.N0(interaction, newValue)
                                clickable.w = newValue
                            } else {
                                clickable.w?.let { oldValue ->
                                    clickable.N0(interaction, androidx.compose.foundation.interaction.e_2(oldValue))
                                    clickable.w = null
                                }
                            }
                        }
                    }
                }
                Unit
            }
            5 ->{
                val p1 = p1 as androidx.compose.ui.focus.e_2
                val p2 = p2 as D.c_2
                // Unlike the other cases, this one returns the call's result instead of Unit.
                androidx.compose.ui.platform.D_2.j(this.receiver as androidx.compose.ui.platform.D_2, p1, p2)
            }
            // Opcodes 6 to 13 forward a subscription to MainActivity and return Unit. Opcodes 6
            // and 12 call openServerLink with a NotificationCard, 7, 9 and 13 call onNodeSelected,
            // and 8, 10 and 11 call pingNode.
            6 ->{
                val sub = p1 as SubscriptionItem
                val link = p2 as NotificationCard
                MainActivity.openServerLink(this.receiver as MainActivity, sub, link)
                Unit
            }
            7 ->{
                val sub = p1 as SubscriptionItem
                val node = p2 as ServerItem
                MainActivity.onNodeSelected(this.receiver as MainActivity, sub, node)
                Unit
            }
            8 ->{
                val sub = p1 as SubscriptionItem
                val node = p2 as ServerItem
                MainActivity.pingNode(this.receiver as MainActivity, sub, node)
                Unit
            }

            9 ->{
                val sub = p1 as SubscriptionItem
                val node = p2 as ServerItem
                MainActivity.onNodeSelected(this.receiver as MainActivity, sub, node)
                Unit
            }
            10 ->{
                val sub = p1 as SubscriptionItem
                val node = p2 as ServerItem
                MainActivity.pingNode(this.receiver as MainActivity, sub, node)
                Unit
            }
            11 ->{
                val sub = p1 as SubscriptionItem
                val node = p2 as ServerItem
                MainActivity.pingNode(this.receiver as MainActivity, sub, node)
                Unit
            }
            12 ->{
                val sub = p1 as SubscriptionItem
                val link = p2 as NotificationCard
                MainActivity.openServerLink(this.receiver as MainActivity, sub, link)
                Unit
            }
            13 ->{
                val sub = p1 as SubscriptionItem
                val node = p2 as ServerItem
                MainActivity.onNodeSelected(this.receiver as MainActivity, sub, node)
                Unit
            }

            else -> {
                // Every opcode not listed above ends up here, including negative values and values
                // above 13.
                val url = p1 as String
                // limitBytes is called again for each remaining-time calculation instead of being
                // read once.
                val limitBytes = p2 as () -> Int
                val provider = this.receiver as GeoDataProvider
                provider.javaClass
                // The deadline is now plus the smaller of 5000 and limitBytes() milliseconds,
                // converted to nanoseconds. A return of 3000 puts it 3,000,000,000 ns ahead, and a
                // return of 8000 is capped at 5 s.
                val deadlineNanos = System.nanoTime() + Math.min(5000, limitBytes()).toLong() * 1000000
                var currentUrl = GeoUrls.parseSafeUrl(url)
                // A URL that parseSafeUrl rejects gives null with no network work at all.
                if (currentUrl == null) {
                    null
                } else {
                    var redirectCount = 0
                    // Each pass handles one URL. It ends by returning the body, by breaking so the
                    // case returns null, or by looping again only after an accepted redirect.
                    while (true) {
                        val host = currentUrl!!.host

                        // remainingMillis holds the resolved address list. The lookup gets only
                        // the time left before the shared deadline, so all redirects draw on one
                        // budget.
                        val remainingMillis = GeoDataUtil.resolveHostWithTimeout(GeoDataProvider.remainingMillis(deadlineNanos, limitBytes), provider.resolver, host)
                        if (remainingMillis.isEmpty()) {
                            break
                        }
                        // An empty list, or one with more than eight addresses, ends the attempt
                        // with null.
                        if (remainingMillis.size > 8) {
                            break
                        }
                        // Every resolved address has to pass the check.
                        val isPublic = remainingMillis.all(GeoUrls::isPublicAddress)
                        if (!isPublic) {
                            break
                        }
                        // An empty path becomes /, and the query is kept: an empty path with query
                        // a=1 gives /?a=1.
                        val requestPath = buildString {
                            val path = currentUrl!!.path
                            append(path.ifEmpty { "/" })
                            val query = currentUrl!!.query
                            if (query != null) {
                                append('?')
                                append(query)
                            }
                        }
                        // Identity encoding is requested here, and any response whose
                        // content-encoding is something else is rejected below.
                        val minimalHeaders = mapOf(
                            "Accept" to "text/plain",
                            "Accept-Encoding" to "identity",
                            "User-Agent" to "ExampleApp-Provider-GeoData/1"
                        )
                        // 1: follow the redirect, 2: the body was read
                        var action = 0
                        var bytes: ByteArray? = null
                        // The request connects to the first resolved address on port 443 while
                        // sending the URL's host name, so it always targets an address that passed
                        // the public check.
                        val response = GeoDataUtil.sendPinnedHttpsRequest(
                            addresses = remainingMillis.first(),
                            host = currentUrl!!.host,
                            port = 443,
                            method = "GET",
                            path = requestPath,
                            headers = minimalHeaders,
                            body = null,
                            timeoutMillis = PinnedDigestTimeLeft(deadlineNanos, limitBytes),
                            readScript = ProxyFunction(21)
                        )
                        // use closes the response after the block, including after the early
                        // return@use exits. The outcome leaves the block through action and bytes.
                        response.use {
                            // For these statuses, Location is resolved against the current URL. A
                            // missing Location, a fourth redirect, or a target that parseSafeUrl
                            // rejects leaves action at 0, so the loop returns null.
                            if (setOf(
                                    301,
                                    302,
                                    303,
                                    307,
                                    308
                                ).contains(response.status)
                            ) {
                                val locations = response.headerValues("location")
                                val location =
                                    if (locations != null) locations.firstOrNull() as String? else null
                                if (location != null) {
                                    redirectCount++
                                    if (redirectCount <= 3) {
                                        val resolved = currentUrl!!.resolve(location)?.toString()
                                        val next =
                                            if (resolved != null) GeoUrls.parseSafeUrl(resolved) else null
                                        if (next != null) {
                                            currentUrl = next
                                            action = 1
                                        }
                                    }
                                }
                                return@use
                            }
                            val encodingValues = response.headerValues("content-encoding")
                            // Any status other than 200 or a redirect gives null.
                            if (response.status != 200) {
                                return@use
                            }
                            val lengthValues = response.headerValues("content-length")
                            // A missing or unparsable Content-Length becomes -1, which passes the
                            // size check. " 2048 " trims to 2048 and is rejected, while "512" is
                            // accepted.
                            val declaredLength =
                                (if (lengthValues != null) lengthValues.firstOrNull() as String? else null)
                                    ?.let { length -> length.trim() }
                                    ?.let { length -> length.toLongOrNull(10) }
                                    ?: -1L

                            val declaredLengthTooLarge = declaredLength > 1024L
                            if (declaredLengthTooLarge) {
                                return@use
                            }
                            // This accepts either no content-encoding header or exactly one whose
                            // value is identity in any letter case. A gzip value or two such
                            // headers cause rejection.
                            val contentEncodingIsIdentity = encodingValues == null || (encodingValues.size == 1 && (encodingValues.first() as String).lowercase() == "identity")
                            if (!contentEncodingIsIdentity) {
                                return@use
                            }
                            val body = ByteArrayOutputStream()
                            // The buffer is one byte larger than the limit, and each read asks
                            // only for what keeps the total at most 1025. After 1000 bytes, for
                            // example, the next read requests at most 25, and reaching 1025 proves
                            // the body is too large.
                            val buffer = ByteArray(1025)
                            while (body.size() <= 1024) {
                                GeoDataProvider.remainingMillis(deadlineNanos, limitBytes)
                                val count = response.body.read(buffer, 0, 1025 - body.size())
                                if (count < 0) break
                                body.write(buffer, 0, count)
                            }
                            // A body of exactly 1024 bytes is returned. At 1025 bytes, bytes
                            // becomes null but action is still 2, so the loop returns null
                            // directly.
                            bytes = if (body.size() > 1024) {
                                null
                            } else {
                                body.toByteArray()
                            }
                            action = 2
                        }
                        if (action == 2) {
                            return bytes
                        }
                        if (action != 1) {
                            break
                        }
                    }
                    // Reached after any break.
                    null
                }
            }
        }
    }
}
