/*
 * Packs many one-argument callbacks into a single class, with the branch chosen by the integer
 * given at construction. Each branch casts its argument, so passing the wrong type throws
 * ClassCastException. Branches clear the cached last-good origin, classify outbound JSON
 * configurations, mask sensitive text for diagnostics and publish network changes. Branch 7 builds
 * branches 10 to 13 as regex replacers, so those numbers must stay in step with it.
 */
package app.directory

import android.app.ActivityManager
import android.os.Process
import app.diagnostics.DiagnosticLogger
import app.diagnostics.RedactionPatterns
import app.network.NetworkMonitor
import app.network.NetworkType
import app.storage.PrefsEditor
import actions2.ProviderPushHandler
import keys.UrlTools
import org.json.JSONObject
import java.net.URI

/**
 * Single-argument function whose behaviour is selected by [_arity]: preference edits,
 * outbound filters, log redaction and network-change dispatch.
 */
class MultiFunction(val _arity: Int) : (Any?) -> Any? {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(o: Any?): Any? {
        return when (_arity) {
            0 -> {
                (o as PrefsEditor).remove("dodo.android.backend_directory.last_good.v1")
                Unit
            }
            1 -> {
                val outbound = o as JSONObject
                val streamSettings = outbound.opt("streamSettings") as? JSONObject
                // A missing streamSettings or security field counts as "none", so an outbound
                // without TLS settings always yields true.
                val security = ((streamSettings ?: JSONObject()).opt("security") as? String)?.lowercase() ?: "none"
                val protocol = (outbound.opt("protocol") as? String)?.lowercase() ?: ""
                // True unless the outbound uses tls or reality, with case ignored. The protocol
                // list and the final check can still make a tls outbound true, for example
                // protocol "WireGuard".
                security !in listOf("tls", "reality") ||
                    protocol in listOf("freedom", "direct", "dns", "blackhole", "block", "wireguard", "loopback") ||
                    k3.u.U(protocol, "hysteria")
            }
            2 -> {
                val outbound = o as JSONObject
                val streamSettings = outbound.opt("streamSettings") as? JSONObject
                // A missing network field counts as tcp, so only an explicit transport such as
                // "ws" or "grpc" yields true.
                val network = (streamSettings?.opt("network") as? String)?.lowercase() ?: "tcp"
                network !in listOf("tcp", "raw")
            }
            3 -> {
                o as JSONObject
                // Checks only that the argument is a JSONObject and accepts every one.
                true
            }
            4 -> (o as String).replace("the Rust core", "the new core")
            5 -> {
                val match = o as MatchResult
                // Keeps a match unless its value group is "0" or its name group is "struct_size";
                // for example, groups ("count", "0") give false.
                match.groupValues[2] != "0" && match.groupValues[1] != "struct_size"
            }
            6 -> {
                val match = o as MatchResult
                match.groupValues[1] + "=" + match.groupValues[2]
            }
            7 -> {
                // Cap the text, then mask links, URLs, credentials, identifiers and e-mails.
                val text = (o as String).take(4096)
                val noLinks = RedactionPatterns.proxyLink.replace(text, "<redacted-proxy-link>")
                // Each replacer is a fresh MultiFunction cast to the regex replacement type, and
                // Regex.replace calls it once per match.
                val noUrls = RedactionPatterns.url.replace(noLinks, MultiFunction(10) as (MatchResult) -> CharSequence)
                val noAuth = RedactionPatterns.auth.replace(noUrls, "<redacted-auth>")
                val noHeaders = RedactionPatterns.header.replace(noAuth, MultiFunction(11) as (MatchResult) -> CharSequence)
                val noJsonSecrets = RedactionPatterns.jsonSecret.replace(noHeaders, MultiFunction(12) as (MatchResult) -> CharSequence)
                val noKeyValues = RedactionPatterns.keyValue.replace(noJsonSecrets, MultiFunction(13) as (MatchResult) -> CharSequence)
                val noUuids = RedactionPatterns.uuid.replace(noKeyValues, "<redacted-uuid>")
                // The second cap is needed because placeholders can lengthen the text, for example
                // a five-character address becomes "<redacted-email>".
                RedactionPatterns.email.replace(noUuids, "<redacted-email>").take(4096)
            }
            8 -> {
                val info = o as ActivityManager.RunningAppProcessInfo
                // Matches only processes under this app's uid with a positive pid.
                info.uid == Process.myUid() && info.pid > 0
            }
            9 -> (o as ActivityManager.RunningAppProcessInfo).pid
            10 -> {
                val match = o as MatchResult
                var redacted = "<redacted-url>"
                try {
                    val uri = URI(match.value)
                    val host = uri.host
                    // URIs without a host, such as opaque "mailto:" forms, keep the generic
                    // placeholder.
                    if (host != null) {
                        val port = if (uri.port >= 0) ":" + uri.port else ""
                        redacted = uri.scheme + "://" + host + port + "/<redacted>"
                    }
                } catch (e: Exception) {
                    // Unparsable URLs keep the generic placeholder.
                }
                redacted
            }
            11 -> {
                val match = o as MatchResult
                match.groupValues[1] + ": <redacted>"
            }
            12 -> {
                val match = o as MatchResult
                match.groupValues[1] + "\"<redacted>\""
            }
            13 -> {
                val match = o as MatchResult
                "${match.groupValues[1]}${match.groupValues[2]}<redacted>"
            }
            // The mask stops sign extension, so byte -1 formats as "ff" and not "ffffffff".
            14 -> "%02x".format((o as Byte).toInt() and 0xff)
            15 -> {
                o as MatchResult
                "<redacted-proxy-link>"
            }
            16 -> {
                o as MatchResult
                " "
            }
            17 -> {
                o as MatchResult
                " "
            }
            18 -> {
                val match = o as MatchResult
                val text = match.value
                val urlText = DiagnosticLogger.urlTrimmer.urlPart(text)
                // Anything after the URL part is kept verbatim and appended after the redacted
                // URL.
                val tail = text.substring(urlText.length)
                val url = UrlTools.parseUrl(urlText)
                if (url != null) {
                    val host = url.host
                    if (host.length != 0) {
                        // A port appears in the output only when the URL spelled one out.
                        val port = if (url.hasExplicitPort()) ":" + url.port else ""
                        return url.scheme + "://" + host + port + "/<redacted>" + tail
                    }
                }
                "<redacted-url>" + tail
            }
            19 -> {
                o as MatchResult
                "Bearer <redacted>"
            }
            20 -> {
                val match = o as MatchResult
                match.groupValues[1] + ": <redacted>"
            }
            21 -> {
                val match = o as MatchResult
                match.groupValues[1] + "\"<redacted>\""
            }
            22 -> {
                val match = o as MatchResult
                "${match.groupValues[1]}${match.groupValues[2]}<redacted>"
            }
            23 -> {
                o as MatchResult
                "<redacted-uuid>"
            }
            24 -> {
                val match = o as MatchResult
                // Group 1 carries the text before the colon, for example a drive letter, so
                // "C:\Users\name" becomes "C:\Users\<redacted>".
                match.groupValues[1] + ":\\Users\\<redacted>"
            }
            25 -> {
                o as MatchResult
                "/Users/<redacted>"
            }
            26 -> {
                o as MatchResult
                "<redacted-email>"
            }
            27 -> "%02x".format((o as Byte).toInt() and 0xff)
            28 -> {
                // Publish the new network type and notify every listener, ignoring listener failures.
                val type = o as NetworkType
                // Setting current before the loop means any listener that reads
                // NetworkMonitor.current already sees the new type.
                NetworkMonitor.current = type
                for (listener in NetworkMonitor.listeners) {
                    // A listener that throws doesn't stop the rest from being called.
                    runCatching { listener(type) }
                }
                Unit
            }
            else -> {
                o as Boolean
                ProviderPushHandler
                Unit
            }
        }
    }
}
