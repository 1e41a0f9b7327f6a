/*
 * Measures the latency to one host over a bound network, using an ICMP ping process, a plain TCP
 * connect or an HTTPS request sent through a local proxy core built from a supplied config. All
 * three methods share a single start time and timeout, and call checkTimeout between steps so that
 * a cancel or an expired budget ends the work as a "timeout" ProbeException. cancel() may run on
 * another thread: it sets the flag, closes the current socket, kills the ping process and
 * interrupts the worker. report() sends at most one result per worker.
 */
package ping.support

import android.os.Build
import android.os.Bundle
import android.os.Messenger
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import app.dodo.dalnetro.ping.AndroidPingProbeService
import app.util.PayloadCodec
import libv2ray.CoreController
import libv2ray.Libv2ray
import org.json.JSONArray
import org.json.JSONObject
import xray.core.CoreCallbackHandler
import xray.tun.AssetCopyTask
import xray.tun.XrayTunSupport
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.IDN
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

class PingWorker(
    @JvmField val service: AndroidPingProbeService,
    @JvmField val requestId: String,
    @JvmField val args: Bundle,
    val replyTo: Messenger,
    val timeoutMs: Int,
) {
    /**
     * Interrupted by cancel; the field is volatile because cancel may read it from another thread.
     */
    @Volatile @JvmField var thread: Thread? = null
    /**
     * Set by measureHttp only after a probeLimiter permit has been taken.
     */
    @JvmField var acquired = false
    @JvmField var coreReady = false
    @JvmField val ready = AtomicBoolean(false)
    @JvmField val cancelled = AtomicBoolean(false)
    /**
     * Guards report so that only the first result or error is sent.
     */
    val reported = AtomicBoolean(false)
    /**
     * Holds whichever socket is currently blocking, so cancel can close it and unblock the
     * worker's I/O.
     */
    @JvmField val socketRef = AtomicReference<Socket?>()
    val processRef = AtomicReference<Process?>()
    @JvmField val controllerRef = AtomicReference<CoreController?>()
    val startTime = SystemClock.elapsedRealtime()

    /**
     * The cancelled flag is set first, so every later checkTimeout on the worker throws even if
     * closing or interrupting fails. The error is reported before the delayed ProbeTask is posted,
     * so the reported guard lets it win over any later worker result.
     */
    fun cancel(error: String) {
        cancelled.set(true)
        runCatching { socketRef.getAndSet(null)?.close() }
        killProcess()
        thread?.interrupt()
        PayloadCodec.closeConfigFd(args)
        report(null, error)
        service.mainHandler.postDelayed(ProbeTask(this, 2), 2000)
    }

    fun checkTimeout() {
        // Cancellation is reported as "timeout" too. Example: timeoutMs 5000, started at 10000,
        // now 15000 gives 5000 >= 5000, so it throws.
        if (cancelled.get() || SystemClock.elapsedRealtime() - startTime >= timeoutMs) throw ProbeException("timeout")
    }

    /**
     * Calls checkTimeout first, so the result is normally between 1 and timeoutMs. Example: 5000 -
     * 4200 elapsed gives 800.
     */
    val remainingTimeoutMs: Int get() {
        checkTimeout()
        return (timeoutMs - (SystemClock.elapsedRealtime() - startTime)).toInt().coerceAtLeast(1)
    }

    fun killProcess() {
        // getAndSet(null) lets only one caller destroy the process. If destroyForcibly fails, a
        // plain destroy is attempted instead.
        processRef.getAndSet(null)?.let { process ->
            runCatching { if (Build.VERSION.SDK_INT >= 26) process.destroyForcibly() else process.destroy() }
                .onFailure { runCatching { process.destroy() } }
        }
    }

    fun measureIcmp(): Long {
        val networkInterface = service.boundInterface ?: throw ProbeException("unavailable")
        if (!Regex("").matches(networkInterface)) throw ProbeException("unavailable")
        val host = args.getString("host") ?: ""
        // Only the first resolved address is pinged.
        val address = resolveAddresses(host).firstOrNull() ?: throw ProbeException("network")
        checkTimeout()
        // A 16-byte address is IPv6, so the IPv6 binary is used.
        val pingBinary = if (address.address.size == 16) "/system/bin/ping6" else "/system/bin/ping"
        // Rounds up to whole seconds. Example: 1500 ms remaining gives (1500 + 999) / 1000 = 2.
        val waitSeconds = ((remainingTimeoutMs + 999) / 1000).toString()
        // Drops any scope suffix. Example: "fe80::1%wlan0" becomes "fe80::1".
        val destination = address.hostAddress.substringBefore('%')
        val builder = ProcessBuilder(pingBinary, "", "", "1", "", waitSeconds, "", networkInterface, destination).redirectErrorStream(true)
        builder.environment()["LC_ALL"] = ""
        val process = builder.start()
        // Stored so that cancel can kill the process while the worker is waiting.
        processRef.set(process)
        val completed = if (Build.VERSION.SDK_INT >= 26) process.waitFor(remainingTimeoutMs.toLong(), TimeUnit.MILLISECONDS) else {
            // Poll for exit on platforms without a timed waitFor
            var exited = false
            while (!exited) {
                checkTimeout()
                try {
                    process.exitValue()
                    exited = true
                } catch (_: IllegalThreadStateException) {
                    val remaining = remainingTimeoutMs
                    if (remaining <= 0) break
                    Thread.sleep(minOf(25, remaining).toLong())
                }
            }
            exited
        }
        if (!completed) throw ProbeException("timeout")
        // At most 8192 bytes of the combined stdout and stderr are read.
        val output = process.inputStream.use { PayloadCodec.readLimited(it, 8192) }.decodeToString()
        checkTimeout()
        if (process.exitValue() != 0) throw ProbeException("network")
        // Accepts "time=" or "time<" followed by a decimal number. Example: "time=12.7" gives
        // 12.7.
        val value = Regex("time[=<]([0-9]+(?:\\.[0-9]+)?)").find(output)?.groupValues?.get(1)?.toDouble() ?: throw ProbeException("network")
        // Truncated and floored at 1. Example: 12.7 gives 12, and 0.4 gives 1.
        return value.toLong().coerceAtLeast(1)
    }

    fun measureTcp(): Long {
        val port = args.getInt("port")
        if (port !in 1..65535) throw ProbeException("unsupported")
        // Taken before name resolution, so the returned latency includes the DNS lookup as well as
        // the connect.
        val started = SystemClock.elapsedRealtime()
        val address = resolveAddresses(args.getString("host") ?: "").firstOrNull() ?: throw ProbeException("network")
        checkTimeout()
        val socket = Socket()
        // Published before connect, so cancel can abort a connect that is still pending.
        socketRef.set(socket)
        // Throws a NullPointerException if no network is bound.
        service.boundNetwork!!.bindSocket(socket)
        socket.connect(InetSocketAddress(address, port), remainingTimeoutMs)
        checkTimeout()
        return SystemClock.elapsedRealtime() - started
    }

    @Throws(IOException::class)
    fun measureHttp(): Long {
        val testUrl = args.getString("testURL") ?: ""
        // Rejects URLs over 2048 UTF-8 bytes and URLs containing whitespace, control characters or
        // DEL.
        if (testUrl.toByteArray(Charsets.UTF_8).size > 2048 || testUrl.any { it.isWhitespace() || it < ' ' || it == '\u007f' }) throw ProbeException("unsupported")
        val tested = URI(URI(testUrl).toASCIIString())
        // Only https URLs with a host are accepted, with no user info or fragment, and either no
        // port (-1) or a port in 1..65535.
        if (tested.scheme != "https" || tested.host.isNullOrEmpty() || tested.userInfo != null || tested.fragment != null || tested.port.let { it != -1 && it !in 1..65535 }) throw ProbeException("unsupported")
        val configFd = args.getParcelable<ParcelFileDescriptor>("configFd") ?: throw ProbeException("unsupported")
        // Removed from args once taken, because the AutoCloseInputStream now owns the descriptor
        // and closes it after reading up to 2 MiB.
        args.remove("configFd")
        val configText = ParcelFileDescriptor.AutoCloseInputStream(configFd).use { PayloadCodec.readLimited(it, 2 * 1024 * 1024).decodeToString() }
        checkTimeout()
        // Waits for a limiter permit for no longer than the remaining budget.
        if (!service.probeLimiter.tryAcquire(remainingTimeoutMs.toLong(), TimeUnit.MILLISECONDS)) throw ProbeException("timeout")
        acquired = true
        checkTimeout()
        val geoStore = XrayTunSupport.createGeoDataStore(service.applicationContext)
        val assetDir = geoStore.runTask(AssetCopyTask(geoStore, 0)) as String
        coreReady = true
        Libv2ray.initCoreEnv(assetDir, "")
        checkTimeout()
        // Binds an ephemeral port, notes its number, then releases it so the core's inbound can
        // listen there.
        val probePort = ServerSocket(0, 1, InetAddress.getByName("")).use { it.localPort }
        // Fresh random credentials for each probe, so only this worker can authenticate to the
        // local inbound.
        val socksUser = UUID.randomUUID().toString()
        val socksPassword = UUID.randomUUID().toString()
        val config = JSONObject(configText)
        for (field in arrayOf("api", "metrics", "browserForwarder", "reverse")) {
            // require throws IllegalArgumentException rather than ProbeException.
            require(!config.has(field) || config.isNull(field)) { "Unsupported control service" }
        }
        val outbounds = config.optJSONArray("outbounds") ?: throw IllegalArgumentException("Missing outbounds")
        require(outbounds.length() in 1..256)
        val inbounds = config.optJSONArray("inbounds") ?: JSONArray()
        val probeTags = linkedSetOf<String>()
        var sniffing: JSONObject? = null
        var userLevel = 8
        for (i in 0 until inbounds.length()) {
            val inbound = inbounds.getJSONObject(i)
            // Each inbound must use the socks or http protocol or leave protocol empty.
            require(inbound.optString("protocol") in setOf("socks", "http", ""))
            val tag = inbound.optString("tag")
            if (tag.isNotEmpty()) probeTags.add(tag)
            // A single inbound passes its sniffing and user level on to the probe inbound
            if (inbounds.length() == 1) {
                sniffing = inbound.optJSONObject("sniffing")
                userLevel = inbound.optJSONObject("settings")?.optInt("userLevel", 8) ?: 8
            }
        }
        // Reuses the original tag only if exactly one distinct tag exists. Example: ["a","a"]
        // gives "a", but ["a","b"] falls back to the default.
        val probeTag = probeTags.singleOrNull() ?: "dodo-ping-local"
        val routing = config.optJSONObject("routing")
        val rules = routing?.optJSONArray("rules")
        for (i in 0 until (rules?.length() ?: 0)) {
            val rule = rules!!.getJSONObject(i)
            if (rule.has("inboundTag")) {
                // A rule that names an inboundTag is only allowed when the config has exactly one
                // distinct inbound tag.
                require(probeTags.size == 1)
                val tags = when (val value = rule.get("inboundTag")) {
                    is JSONArray -> (0 until value.length()).map(value::getString)
                    is String -> value.split(',')
                    else -> emptyList()
                }
                // Every listed tag must equal probeTag. Comma-separated strings are not trimmed,
                // so "a, a" fails because of the " a".
                require(tags.isNotEmpty() && tags.all { it == probeTag })
            }
        }
        // Replace all inbounds with one authenticated local SOCKS inbound
        config.put("inbounds", JSONArray().put(JSONObject()
            .put("tag", probeTag)
            .put("listen", "")
            .put("port", probePort)
            .put("protocol", "socks")
            .put("settings", JSONObject()
                .put("auth", "password")
                .put("accounts", JSONArray().put(JSONObject().put("user", socksUser).put("pass", socksPassword)))
                .put("udp", false)
                .put("userLevel", userLevel.coerceAtLeast(0)))
            .put("sniffing", sniffing ?: JSONObject().put("enabled", false))))
        // Turns off all core logging.
        config.put("log", JSONObject().put("access", "none").put("error", "none").put("loglevel", "none"))
        val controller = Libv2ray.newCoreController(CoreCallbackHandler()).also(controllerRef::set)
        controller.startLoop(config.toString(), 0)
        checkTimeout()
        // If the core is not running after startLoop, the probe fails as "core".
        if (!controller.isRunning) throw ProbeException("core")
        val socks = Socket()
        socketRef.set(socks)
        socks.soTimeout = remainingTimeoutMs
        socks.connect(InetSocketAddress("", probePort), remainingTimeoutMs)
        // Strips the brackets from an IPv6 literal. The port defaults to 443 when none is given.
        val targetHost = tested.host.trim('[', ']')
        val targetPort = tested.port.takeIf { it >= 0 } ?: 443
        val input = DataInputStream(socks.inputStream)
        val output = DataOutputStream(socks.outputStream)
        // SOCKS5 greeting, answered with the username/password method
        output.write(byteArrayOf())
        output.flush()
        // The reply must be version 5 with method 2, which is username/password.
        if (input.readUnsignedByte() != 5 || input.readUnsignedByte() != 2) throw ProbeException("core")
        val userBytes = socksUser.toByteArray(Charsets.UTF_8)
        val passwordBytes = socksPassword.toByteArray(Charsets.UTF_8)
        // Each length is written as a single byte; a UUID string is 36 bytes, so it fits.
        output.writeByte(1); output.writeByte(userBytes.size); output.write(userBytes); output.writeByte(passwordBytes.size); output.write(passwordBytes); output.flush()
        // The sub-negotiation reply must be version 1 with status 0, meaning success.
        if (input.readUnsignedByte() != 1 || input.readUnsignedByte() != 0) throw ProbeException("core")
        // IPv6 literals are kept as they are; other hosts are converted to their IDN ASCII form.
        val address = if (':' in targetHost) targetHost else IDN.toASCII(targetHost)
        val encodedAddress = address.toByteArray(Charsets.US_ASCII)
        // The name must fit into the one-byte length field of the request.
        if (encodedAddress.size !in 1..255) throw ProbeException("unsupported")
        checkTimeout()
        // The measured span starts here, so it covers the CONNECT through the core, the TLS
        // handshake and the response headers.
        val requestStarted = SystemClock.elapsedRealtime()
        // SOCKS5 CONNECT to the target by domain name
        output.write(byteArrayOf()); output.writeByte(encodedAddress.size); output.write(encodedAddress); output.writeShort(targetPort); output.flush()
        // The reply must start with version 5, reply code 0 and reserved byte 0.
        if (input.readUnsignedByte() != 5 || input.readUnsignedByte() != 0 || input.readUnsignedByte() != 0) throw ProbeException("network")
        // Address type 1 is IPv4 (4 bytes), type 3 is a domain preceded by its length byte, and
        // type 4 is IPv6 (16 bytes).
        val addressLength = when (input.readUnsignedByte()) { 1 -> 4; 3 -> input.readUnsignedByte(); 4 -> 16; else -> throw ProbeException("core") }
        // Skip the bound address and port of the reply
        input.readFully(ByteArray(addressLength + 2))
        checkTimeout()
        // TLS is layered over the SOCKS socket. autoClose is true, so closing this socket also
        // closes the tunnel.
        val raw = (SSLSocketFactory.getDefault() as SSLSocketFactory).createSocket(socks, targetHost, targetPort, true) as SSLSocket
        socketRef.set(raw)
        raw.soTimeout = remainingTimeoutMs
        raw.sslParameters = raw.sslParameters.also { parameters ->
            parameters.endpointIdentificationAlgorithm = "HTTPS"
            // SNI is only sent for names: hosts containing ':' or made only of digits and dots are
            // treated as IP literals.
            if (!targetHost.contains(':') && !Regex("[0-9.]+").matches(targetHost)) parameters.serverNames = listOf(SNIHostName(targetHost))
            if (Build.VERSION.SDK_INT >= 29) parameters.applicationProtocols = arrayOf("http/1.1")
        }
        raw.startHandshake()
        checkTimeout()
        val path = tested.rawPath?.takeUnless { it.isEmpty() } ?: "/"
        val query = tested.rawQuery?.let { "?$it" }.orEmpty()
        // The Host header carries the port only when an explicit non-443 port was given.
        val requestHost = if (tested.port >= 0 && tested.port != 443) "${tested.host}:${tested.port}" else tested.host
        val method = if (args.getString("kind") == "http_head") "HEAD" else "GET"
        val request = "$method $path$query HTTP/1.1\r\nHost: $requestHost\r\nConnection: close\r\nAccept: */*\r\nUser-Agent: DoDoApp-Ping\r\n\r\n"
        raw.outputStream.write(request.toByteArray(Charsets.US_ASCII)); raw.outputStream.flush()
        val buffered = raw.inputStream.buffered()
        val headers = ByteArrayOutputStream()
        // Read byte by byte until the CRLFCRLF that ends the headers
        var matched = 0
        while (true) {
            if (headers.size() >= 32 * 1024) throw ProbeException("http")
            checkTimeout()
            val next = buffered.read()
            if (next < 0) throw ProbeException("http")
            headers.write(next)
            // Keeps the last four bytes in a 32-bit window. Example: after CR LF CR LF it holds
            // 0x0d0a0d0a.
            matched = ((matched shl 8) or next) and 0xffffffff.toInt()
            if (matched == 0x0d0a0d0a) break
        }
        if (matched != 0x0d0a0d0a) throw ProbeException("http")
        // The status line must be HTTP/1.0 or 1.1 with a three-digit code, and only 2xx counts as
        // success.
        val statusCode = Regex("^HTTP/1\\.[01] ([0-9]{3})").find(headers.toString("US-ASCII"))?.groupValues?.get(1)?.toIntOrNull()
        if (statusCode == null || statusCode !in 200..299) throw ProbeException("http")
        checkTimeout()
        checkTimeout()
        return kotlin.math.max(1L, SystemClock.elapsedRealtime() - requestStarted)
    }

    fun resolveAddresses(host: String): Array<InetAddress> {
        // Empty names, names over 253 characters and names containing whitespace or control
        // characters are rejected as "unsupported".
        if (host.isEmpty() || host.length > 253 || host.any { it.isWhitespace() || it < ' ' }) throw ProbeException("unsupported")
        val network = service.boundNetwork!!
        return network.getAllByName(host)
    }

    fun report(latencyMs: Long?, errorCode: String?) {
        // The compareAndSet makes only the first caller send anything; every later result or error
        // is dropped.
        if (reported.compareAndSet(false, true)) AndroidPingProbeService.sendResult(replyTo, requestId, latencyMs, errorCode)
    }
}
