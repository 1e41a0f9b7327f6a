/*
 * Runs three network checks in a fixed order (DNS resolution, HTTPS reachability and a download
 * speed test) and reports each through the callback as soon as it is known. It then returns a
 * report holding all three results plus recommendation keys. DNS and HTTPS each try a list of
 * targets and stop at the first success, timing it with the GeoDataParser instance's clock.
 * Failures become short reason strings through describeError, and only the fallback text is
 * localized.
 */
package app.dodo.dalnetro.geo

import java.net.InetAddress
import keys.UrlUtils
import java.math.BigDecimal
import java.math.RoundingMode

object ConnectionChecker {
    val DNS_HOSTS = listOf("cloudflare.com", "connectivitycheck.gstatic.com")
    val HTTPS_URLS = listOf(
        "https://cp.cloudflare.com/generate_204",
        "https://connectivitycheck.gstatic.com/generate_204",
        "https://www.apple.com/library/test/success.html",
    )

    fun runConnectionChecks(isRu: Boolean, callback: (ProbeResult) -> Unit): ConnectionCheckReport {
        val manager = GeoDataParser.instance
        val strings = if (isRu) ConnectionCheckStrings.RUSSIAN else ConnectionCheckStrings.ENGLISH
        // This fallback is the reason given when no exception was captured, for example when every
        // host resolved to an empty list.
        val unknown = strings["unknown"] ?: "unknown"

        // The first host that resolves wins; the last error is reported if none does.
        var dnsError: Exception? = null
        var dnsSuccess: ProbeResult? = null
        for (host in DNS_HOSTS.map(::probeHost)) {
            val start = manager.nowMillis()
            try {
                // An empty resolution moves on without setting dnsError, so if every host returns
                // nothing the reason becomes the unknown text.
                if (GeoDataParser.resolveHostWithTimeout(5_000, { InetAddress.getAllByName(it as String).toList() }, host).size <= 0) continue
                dnsSuccess = ProbeResult(
                    titleKey = "connection_check_dns",
                    state = SubscriptionResult.SUCCESS,
                    messageKey = "connection_check_dns_ok",
                    params = mapOf("host" to host, "ms" to (manager.nowMillis() - start).toString()),
                )
                break
            } catch (e: Exception) {
                dnsError = e
            }
        }
        val dnsResult = dnsSuccess ?: ProbeResult(
            titleKey = "connection_check_dns",
            state = SubscriptionResult.FAILED,
            messageKey = "connection_check_dns_fail",
            params = mapOf("reason" to describeError(dnsError, unknown)),
        )
        callback(dnsResult)

        var httpsError: Exception? = null
        var httpsSuccess: ProbeResult? = null
        for (url in HTTPS_URLS.map(::probeUrl)) {
            val start = manager.nowMillis()
            try {
                val code = manager.pingUrl(url)
                // Codes outside 200..399 skip to the next URL without recording an error, so
                // redirects still count as reachable.
                if (code !in 200..399) continue
                // The host for the message is parsed back out of the constant URL.
                val host = UrlUtils.parseUriOrNull(url)!!.host
                httpsSuccess = ProbeResult(
                    titleKey = "connection_check_https",
                    state = SubscriptionResult.SUCCESS,
                    messageKey = "connection_check_https_ok",
                    params = mapOf("host" to host, "code" to code.toString(), "ms" to (manager.nowMillis() - start).toString()),
                )
                break
            } catch (e: Exception) {
                httpsError = e
            }
        }
        val httpsResult = httpsSuccess ?: ProbeResult(
            titleKey = "connection_check_https",
            state = SubscriptionResult.FAILED,
            messageKey = "connection_check_https_fail",
            params = mapOf("reason" to describeError(httpsError, unknown)),
        )
        callback(httpsResult)

        val speedResult = try {
            // Timing covers only the download measurement.
            val start = manager.nowMillis()
            val bytes = manager.measureDownloadBytes()
            speedProbeResult(manager.nowMillis() - start, bytes)
        } catch (e: Exception) {
            ProbeResult(
                titleKey = "connection_check_speed",
                state = SubscriptionResult.FAILED,
                messageKey = "connection_check_speed_fail",
                params = mapOf("reason" to describeError(e, unknown)),
            )
        }
        callback(speedResult)

        val recommendations = arrayListOf<String>()
        // HTTPS advice is added only when DNS did not fail, so a DNS failure yields just the DNS
        // recommendation. The ok key appears only when nothing else applied.
        if (dnsResult.state == SubscriptionResult.FAILED) recommendations.add("connection_check_reco_dns")
        if (dnsResult.state != SubscriptionResult.FAILED && httpsResult.state == SubscriptionResult.FAILED) recommendations.add("connection_check_reco_https")
        if (speedResult.state == SubscriptionResult.WARNING || speedResult.state == SubscriptionResult.FAILED) recommendations.add("connection_check_reco_speed")
        if (recommendations.isEmpty()) recommendations.add("connection_check_reco_ok")
        return ConnectionCheckReport(dnsResult, httpsResult, speedResult, recommendations)
    }

    /**
     * Converts bytes and elapsed milliseconds into megabits per second, bits divided by seconds
     * times one million. For example, 2,500,000 bytes in 4,000 ms gives 20,000,000 / 4,000,000 =
     * 5.00, which is SUCCESS, while anything under 1.0 is a WARNING.
     */
    fun speedProbeResult(elapsedMs: Long, bytes: Int): ProbeResult {
        // Zero or negative byte counts fail with no parameters.
        if (bytes <= 0) return ProbeResult("connection_check_speed", SubscriptionResult.FAILED, "connection_check_speed_fail", emptyMap())
        // Elapsed time is floored at 1 ms so a zero reading cannot divide by zero.
        val seconds = maxOf(elapsedMs / 1_000.0, 0.001)
        val mbps = bytes * 8.0 / (seconds * 1_000.0 * 1_000.0)
        // Rounds half-up to two places, and toPlainString keeps the result out of exponent
        // notation.
        val params = mapOf("mbps" to BigDecimal(mbps).setScale(2, RoundingMode.HALF_UP).toPlainString())
        return if (mbps < 1.0) ProbeResult("connection_check_speed", SubscriptionResult.WARNING, "connection_check_speed_slow", params)
        else ProbeResult("connection_check_speed", SubscriptionResult.SUCCESS, "connection_check_speed_ok", params)
    }

    /**
     * Setting for the fixed probe addresses: the system property dodo.connection_check.url (a base
     * such as http://127.0.0.1:8080) points them at that server; DNS looks up its host, and the
     * HTTPS and download probes keep their path and query on it. Unset, the addresses stay.
     */
    fun probeUrl(url: String): String {
        val base = System.getProperty("dodo.connection_check.url") ?: return url
        val uri = java.net.URI(url)
        return base.trimEnd('/') + uri.rawPath + (uri.rawQuery?.let { "?$it" } ?: "")
    }

    fun probeHost(host: String): String =
        System.getProperty("dodo.connection_check.url")?.let { java.net.URI(it).host } ?: host

    /**
     * Cuts the exception's toString to 72 characters plus an ellipsis, and a null or blank text
     * becomes the unknown string. A 100-character text, for example, becomes its first 72
     * characters followed by "…".
     */
    fun describeError(e: Exception?, unknown: String): String {
        val text = e?.toString().orEmpty()
        return when { text.trim().isEmpty() -> unknown; text.length <= 72 -> text; else -> text.take(72) + "…" }
    }
}
