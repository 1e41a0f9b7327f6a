/*
 * Routes one-argument calls by `caseId` to unrelated jobs. These include looking up several URLs
 * in parallel, random code generation, origin bookkeeping, character-class checks for hosts and
 * URLs, subscription link vetting, Compose key, press and focus handling, activity actions, and
 * decrypting an age-format payload. `invoke` casts both the argument and `receiver` to the types
 * each case expects, so a mismatched pairing fails with a `ClassCastException`. `decryptAge`
 * parses the header, unwraps the file key with keys stored in the `ClientHolder`, checks the
 * header MAC, decrypts the chunked payload and requires JSON inside.
 */
package app.json

import android.view.FocusFinder
import android.view.KeyCharacterMap
import android.view.KeyEvent
import androidx.collection.F_2
import androidx.compose.foundation.text.Z0_2
import androidx.compose.foundation.text.a1_2
import androidx.compose.foundation.text.selection.W0_2
import androidx.compose.ui.graphics.A_2
import androidx.compose.ui.platform.D_2
import androidx.compose.ui.text.P_2
import androidx.compose.ui.text.input.B_2
import app.agreement.SharedSecretAgreement
import app.codec.Base64Codec
import app.common.CommonUtils
import app.common.KeyInput
import app.directory.BackendDirectory
import app.dodo.dalnetro.MainActivity
import app.dodo.dalnetro.PingResultHandler
import app.dodo.dalnetro.geo.GeoUtils
import app.dodo.dalnetro.home.AddServerMethod
import app.dodo.dalnetro.home.SubscriptionItem
import util.AppHelpers
import app.keys.CurveKey
import app.ping.PingCacheRandom
import app.profile.AgeStanza
import app.profile.KeyBundle
import N0.SubscriptionException
import app.subscription.ClientHolder
import app.subscription.LinkUtils
import app.subscription.OctetParser
import app.subscription.SubscriptionParser
import app.subscription.UrlCodec
import app.text.TextHandler
import app.url.ConfigRegistryKey
import app.url.HostNormalizer
import app.url.PingManagerHolder
import app.vpn.ProxyLinkCodec
import app.xray.config.XrayConfigBuilder
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Ref
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * The function reference is fixed at construction. `caseId` alone picks the branch of `invoke`, so
 * the receiver passed in must be the type that branch casts to.
 */
class FunctionDispatcher(
    arity: Int,
    receiver: Any?,
    owner: Class<*>,
    name: String,
    signature: String,
    flags: Int,
    val caseId: Int,
) : FunctionReferenceImpl(arity, receiver, owner, name, signature, flags), Function1<Any?, Any?> {

    /**
     * Returns the decrypted bytes unchanged, not parsed JSON. Every rejection goes through
     * `ProxyLinkCodec.throwParseError`, which throws, with a code naming the failing stage.
     */
    private fun decryptAge(p: Any?): Any? {
        val bytes = p as ByteArray
        // Keys load lazily from the receiver, and a null bundle fails with "keys" before any
        // parsing.
        val keys = (receiver as ClientHolder).lazyValue.value as KeyBundle?
            ?: throw SubscriptionException("keys")
        try {
            // Input larger than 8,000,000 bytes is refused up front, and the same cap applies to
            // the decrypted output.
            if (bytes.size > 8_000_000) {
                ProxyLinkCodec.throwParseError("body_limit")
            }
            val data = Ref.ObjectRef<ByteArray>()
            data.element = bytes
            // Armored input is unwrapped before the binary header is parsed.
            if (String(bytes.take(35).toByteArray(), Charsets.UTF_8).startsWith("")) {
                val text = ProxyLinkCodec.decodeAscii(bytes)
                val lines = text.replace("\r\n", "\n").trimEnd('\n').split(*charArrayOf())
                if (lines.size < 3 || lines.first() != "" || lines.last() != "-----END AGE ENCRYPTED FILE-----") {
                    ProxyLinkCodec.throwParseError("age_format")
                }
                // The body is every line between the first and last lines. Each must be 1 to 64
                // characters.
                val bodyLines = lines.subList(1, lines.size - 1)
                for (bodyLine in bodyLines) {
                    if (bodyLine.isEmpty() || bodyLine.length > 64) {
                        ProxyLinkCodec.throwParseError("age_format")
                    }
                }
                // Every line except the last one must be full width.
                for (bodyLine in bodyLines.dropLast(1)) {
                    if (bodyLine.length != 64) {
                        ProxyLinkCodec.throwParseError("age_format")
                    }
                }
                // The decoded bytes are re-encoded and compared with the joined text, so any
                // encoding the codec would not produce itself is rejected.
                val encoded = bodyLines.joinToString("")
                val decoded = Base64Codec.decode(encoded)
                data.element = decoded
                if (Base64Codec.encode(decoded) != encoded) {
                    ProxyLinkCodec.throwParseError("age_format")
                }
            }
            // `pos` is the shared read offset. `readLine` advances it through the header, and the
            // payload code continues from it.
            val pos = Ref.IntRef()
            if (KeyBundle.readLine(pos, data) != "age-encryption.org/v1") {
                ProxyLinkCodec.throwParseError("age_version")
            }
            val stanzas = ArrayList<AgeStanza>()
            // The loop only ends through the final-line branch, which either returns or throws.
            while (true) {
                val line = KeyBundle.readLine(pos, data)
                if (!line.startsWith("--- ")) {
                    // A line that is neither a stanza start nor the final line is an error. A 17th
                    // stanza is also refused.
                    if (!line.startsWith("-> ") || stanzas.size >= 16) {
                        ProxyLinkCodec.throwParseError("age_stanzas")
                    }
                    val args = line.substring(3).split(*charArrayOf())
                    for (arg in args) {
                        if (arg.isEmpty()) {
                            ProxyLinkCodec.throwParseError("age_header")
                        }
                        for (ch in arg) {
                            // Each argument may hold only printable ASCII from '!' to '~', so
                            // spaces and control characters fail.
                            if ('!' > ch || ch >= '\u007f') {
                                ProxyLinkCodec.throwParseError("age_header")
                            }
                        }
                    }
                    val body = StringBuilder()
                    while (true) {
                        val bodyLine = KeyBundle.readLine(pos, data)
                        // Body lines are capped at 64 characters. For example, bodies of 64 then
                        // 10 characters make a 74-character stanza body ended by the shorter line.
                        if (bodyLine.length > 64) {
                            ProxyLinkCodec.throwParseError("age_header")
                        }
                        body.append(bodyLine)
                        // A line shorter than 64 characters ends the stanza body.
                        if (bodyLine.length < 64) {
                            stanzas.add(AgeStanza(args, ProxyLinkCodec.decodeBase64(2, body.toString())))
                            break
                        }
                    }
                    continue
                }
                val mac = ProxyLinkCodec.decodeBase64(6, line.substring(4))
                // The MAC must decode to 32 bytes, and at least one stanza must have been read.
                if (mac.size != 32 || stanzas.isEmpty()) {
                    ProxyLinkCodec.throwParseError("age_header")
                }
                // The header MAC covers everything up to and including "---".
                val headerBytes = data.element.copyOfRange(0, pos.element - line.length + 2)
                // An "scrypt" stanza is accepted only when it is the sole stanza.
                if (stanzas.any { it.args.first() == "scrypt" } && stanzas.size != 1) {
                    ProxyLinkCodec.throwParseError("age_stanzas")
                }
                var fileKey: ByteArray? = null
                for (stanza in stanzas) {
                    // Only stanzas with the matching first argument are tried. Each needs exactly
                    // one extra argument, the 32-byte share, and a 32-byte body (16 key bytes plus
                    // a 16-byte tag).
                    if (stanza.args.first() != "") continue
                    if (stanza.args.size != 2 || stanza.body.size != 32) {
                        ProxyLinkCodec.throwParseError("age_stanza")
                    }
                    val share = ProxyLinkCodec.decodeBase64(6, stanza.args[1])
                    if (share.size != 32) {
                        ProxyLinkCodec.throwParseError("age_stanza")
                    }
                    val ageKeys = keys.json.getJSONArray("ageKeys")
                    // Every stored key pair is tried in order until one unwraps the stanza. The
                    // first success ends both loops.
                    for (i in 0 until ageKeys.length()) {
                        val key = ageKeys.getJSONObject(i)
                        val privateKey = Base64Codec.decode(key.getString("privateKey"))
                        val publicKey = Base64Codec.decode(key.getString("publicKey"))
                        if (privateKey.size != 32 || publicKey.size != 32) {
                            ProxyLinkCodec.throwParseError("keys")
                        }
                        val shared = ByteArray(32)
                        val agreement = SharedSecretAgreement(0)
                        agreement.init(CurveKey(0, privateKey))
                        agreement.calculate(CurveKey(share, 1, false), shared)
                        // An all-zero agreement result is refused rather than used as key
                        // material.
                        if (shared.all { it == 0.toByte() }) {
                            ProxyLinkCodec.throwParseError("age_stanza")
                        }
                        // The HKDF salt is the 32-byte share followed by this key's 32-byte public
                        // key, 64 bytes in all.
                        val wrapKey = ProxyLinkCodec.hkdf(shared, share + publicKey, "age-encryption.org/v1/X25519")
                        // A key that fails to unwrap the stanza is skipped.
                        val candidate = try {
                            ProxyLinkCodec.decrypt(wrapKey, ByteArray(12), stanza.body)
                        } catch (e: Exception) {
                            null
                        }
                        // Only a 16-byte result counts as a file key.
                        if (candidate != null && candidate.size == 16) {
                            fileKey = candidate
                            break
                        }
                    }
                    if (fileKey != null) break
                }
                // The error distinguishes "matching stanzas existed but none unwrapped" (age_key)
                // from "no stanza of a usable type" (age_recipient_unsupported).
                if (fileKey == null) {
                    if (stanzas.any { it.args.first() == "" }) {
                        ProxyLinkCodec.throwParseError("age_key")
                    }
                    ProxyLinkCodec.throwParseError("age_recipient_unsupported")
                }
                // The header MAC is an HMAC over `headerBytes`, keyed with HKDF of the file key
                // under label "header" and an empty salt.
                if (!MessageDigest.isEqual(
                        ProxyLinkCodec.hmac(ProxyLinkCodec.hkdf(fileKey, ByteArray(0), "header"), headerBytes),
                        mac,
                    )
                ) {
                    ProxyLinkCodec.throwParseError("age_authentication")
                }
                // At least 32 bytes must follow the header: the 16-byte nonce plus one chunk
                // holding at least its 16-byte tag.
                if (data.element.size - pos.element < 32) {
                    ProxyLinkCodec.throwParseError("age_payload")
                }
                val nonce = data.element.copyOfRange(pos.element, pos.element + 16)
                pos.element += 16
                // The payload key is HKDF of the file key, salted with that 16-byte nonce, under
                // label "payload".
                val payloadKey = ProxyLinkCodec.hkdf(fileKey, nonce, "payload")
                val out = ByteArrayOutputStream()
                var counter = 0L
                while (true) {
                    val start = pos.element
                    if (start >= data.element.size) break
                    // A full chunk is 65552 bytes, which is 65536 plaintext bytes plus a 16-byte
                    // tag. With 70000 bytes left, the first chunk takes 65552 and the second takes
                    // 4448 with the final flag.
                    val chunkSize = Math.min(65552, data.element.size - start)
                    // A chunk shorter than a tag is invalid. A tag-only chunk is allowed only as
                    // the very first chunk, which covers an empty plaintext.
                    if (chunkSize < 16 || counter > 0L && chunkSize == 16) {
                        ProxyLinkCodec.throwParseError("age_payload")
                    }
                    val chunkNonce = ByteArray(12)
                    val nextCounter = counter + 1L
                    // The counter is written big-endian into bytes 0 to 10. For example, counter 1
                    // sets byte 10 to 1, and counter 256 sets byte 9 to 1. The loop shifts the
                    // local copy, which is why `nextCounter` is taken beforehand.
                    for (k in 10 downTo 0) {
                        chunkNonce[k] = (counter and 0xffL).toByte()
                        counter = counter ushr 8
                    }
                    val end = pos.element + chunkSize
                    // The final chunk is flagged in the last nonce byte.
                    chunkNonce[11] = if (end == data.element.size) 1.toByte() else 0.toByte()
                    val plain = ProxyLinkCodec.decrypt(payloadKey, chunkNonce, data.element.copyOfRange(pos.element, end))
                    // Output is capped at 8,000,000 bytes as it grows, before each write.
                    if (out.size() + plain.size > 8_000_000) {
                        ProxyLinkCodec.throwParseError("body_limit")
                    }
                    out.write(plain)
                    pos.element += chunkSize
                    counter = nextCounter
                }
                val plaintext = out.toByteArray()
                val text = ProxyLinkCodec.decodeUtf8(plaintext)
                ProxyLinkCodec.validateText(text)
                val tokener = JSONTokener(text)
                val parsed = tokener.nextValue()
                if (parsed !is JSONObject && parsed !is JSONArray || tokener.nextClean() != '\u0000') {
                    ProxyLinkCodec.throwParseError("age_json")
                }
                return plaintext
            }
        } catch (e: SubscriptionException) {
            // Parse errors keep their specific code. Any other failure, such as a failed
            // decryption or a bad cast inside helpers, surfaces as age_authentication.
            throw e
        } catch (e: Exception) {
            ProxyLinkCodec.throwParseError("age_authentication")
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun invoke(p: Any?): Any? {
        return when (caseId) {
            // Empty input returns an empty map without creating a thread pool.
            0 -> {
                val urls = p as List<String>
                if (urls.isEmpty()) {
                    emptyMap<String, Collection<*>>()
                } else {
                    // Uses one thread per URL, but no more than 8. For example, 20 URLs share 8
                    // threads.
                    val service = Executors.newFixedThreadPool(Math.min(urls.size, 8), WorkerThreadFactory(0))
                    val results = try {
                        val tasks = urls.map { LookupTask(it, 0) }
                        val map = HashMap<String, Collection<*>>()
                        // `invokeAll` waits at most 6 seconds in total. Tasks still running then
                        // are cancelled, so their `get` fails and they are skipped.
                        for (future in service.invokeAll(tasks, 6000L, TimeUnit.MILLISECONDS)) {
                            // Failed or timed-out lookups are skipped.
                            val pair = runCatching { future.get() as Pair<String, List<*>> }.getOrNull() ?: continue
                            val (url, items) = pair
                            // URLs whose lookup returned no items are left out. For a repeated
                            // URL, the later result overwrites the earlier one.
                            if (items.isNotEmpty()) map[url] = items
                        }
                        map
                    } finally {
                        // Interrupts any worker still running, even when collecting the results
                        // throws.
                        service.shutdownNow()
                    }
                    results
                }
            }
            1 -> {
                val n = (p as Number).toInt()
                // The alphabet has 31 characters, leaving out i, l, o, 0 and 1, and `nextInt(31)`
                // covers every index. Zero gives an empty string, and a negative count makes
                // `CharArray` throw.
                val chars = CharArray(n) { "abcdefghjkmnpqrstuvwxyz23456789"[PingCacheRandom.random.nextInt(31)] }
                String(chars)
            }
            // Cases 2, 9 and 11 all mark the argument as a good origin. Cases 3, 10 and 12 all
            // forget it.
            2 -> {
                (receiver as BackendDirectory).markGoodOrigin(p as String)
                Unit
            }
            3 -> {
                (receiver as BackendDirectory).forgetOrigin(p as String)
                Unit
            }
            4 -> (receiver as PingManagerHolder).resolve(p as ConfigRegistryKey)
            5 -> {
                val cp = (p as Number).toInt()
                // Accepts unreserved and sub-delimiter code points plus ':' (58).
                HostNormalizer.isUnreserved(cp) || HostNormalizer.isSubDelim(cp) || cp == 58
            }
            6 -> (receiver as HostNormalizer).isPathChar((p as Number).toInt())
            7 -> (receiver as HostNormalizer).isPathChar((p as Number).toInt())
            8 -> {
                val cp = (p as Number).toInt()
                // Same as case 5, but also accepts '@' (64) and '/' (47).
                HostNormalizer.isUnreserved(cp) || HostNormalizer.isSubDelim(cp) || cp == 58 || cp == 64 || cp == 47
            }
            9 -> {
                (receiver as BackendDirectory).markGoodOrigin(p as String)
                Unit
            }
            10 -> {
                (receiver as BackendDirectory).forgetOrigin(p as String)
                Unit
            }
            11 -> {
                (receiver as BackendDirectory).markGoodOrigin(p as String)
                Unit
            }
            12 -> {
                (receiver as BackendDirectory).forgetOrigin(p as String)
                Unit
            }
            13 -> (receiver as TextHandler).handle(p as String)
            14 -> (receiver as UrlCodec).isAllowedChar((p as Number).toInt())
            15 -> {
                val cp = (p as Number).toInt()
                // Accepts unreserved code points, the listed punctuation and ':' (58).
                UrlCodec.isUnreserved(cp) || "!\$&'()*+,;=".indexOf(cp.toChar()) >= 0 || cp == 58
            }
            16 -> (receiver as UrlCodec).isAllowedChar((p as Number).toInt())
            // Strings that `AppHelpers.looksUrl` accepts are parsed by the Hysteria2 parser. All
            // others go to the Xray builder, and either way the built result is returned as a
            // string.
            17 -> (p as String).let { s ->
                if (AppHelpers.looksUrl(s)) {
                    AppHelpers.parseHysteria2Uri(s).build().toString()
                } else {
                    XrayConfigBuilder.instance.parseUriOrNull(s).build().toString()
                }
            }
            18 -> decryptAge(p)
            19 -> {
                // Yields a normalized URL string, or null when any check fails.
                val link = SubscriptionParser.fromAutoroutingLink(p as String)
                var result: String? = null
                // Links longer than 2048 characters are dropped.
                if (link != null && link.length <= 2048) {
                    val url = CommonUtils.parseUrl(link)
                    if (url != null) {
                        val host = url.host
                        // Requires https, a non-empty host, and no user info.
                        if (LinkUtils.normalize(url.scheme) == "https" && host.length != 0 && url.userInfo.length <= 0) {
                            val normalizedHost = LinkUtils.normalize(host)
                            if (normalizedHost != "localhost" && !normalizedHost.endsWith(".localhost") &&
                                normalizedHost != "0.0.0.0" && normalizedHost != "::" && normalizedHost != "::1" &&
                                (!normalizedHost.contains(':') || !Regex("").matches(normalizedHost))
                            ) {
                                // Hosts that parse as four octets are checked against reserved
                                // IPv4 ranges. Anything else, such as a domain name, skips this
                                // test.
                                val octets = normalizedHost.split(*charArrayOf()).map { OctetParser.parse(it) }
                                // Loopback, link-local and private IPv4 hosts are rejected.
                                if (octets.size == 4 && octets.none { it == null }) {
                                    val first = octets[0]!!.toLong()
                                    val second = octets[1]!!.toLong()
                                    if (first == 0L || first == 10L || first == 127L ||
                                        first == 169L && second == 254L ||
                                        first == 172L && 16L <= second && second < 32L ||
                                        first == 192L && second == 168L
                                    ) {
                                        // Returns from `invoke` directly, giving null for the
                                        // whole case.
                                        return null
                                    }
                                }
                                result = url.normalized().toString()
                            }
                        }
                    }
                }
                result
            }
            20 -> SubscriptionParser.normalizeUserInfo(p as String)
            21 -> SubscriptionParser.normalizeUserInfo(p as String)
            22 -> {
                // `true` delegates to `Q0`. `false` walks the stored values, launches a coroutine
                // for each one, then clears the collection and calls `R0`.
                val pressed = p as Boolean
                val node = receiver as androidx.compose.foundation.l_2
                val interactions: F_2 = node.F
                if (pressed) {
                    node.Q0()
                } else {
                    if (node.u != null) {
                        val values = interactions.c
                        val metadata = interactions.a
                        // Each metadata Long packs eight control bytes, one per slot, and
                        // `lastIndex` is the index of the last group that is scanned.
                        val lastIndex = metadata.size - 2
                        // Marks a metadata group whose slots are all empty or deleted.
                        val emptyGroupMask = -0x7f7f7f7f7f7f7f80L
                        if (lastIndex >= 0) {
                            var i = 0
                            while (true) {
                                var slot = metadata[i]
                                if (((slot.inv() shl 7) and slot and emptyGroupMask) != emptyGroupMask) {
                                    // `count` is 8 for every group before `lastIndex` and 7 for
                                    // the group at `lastIndex`. For example, with i equal to
                                    // `lastIndex`, `(0).inv() ushr 31` is 1.
                                    val count = 8 - ((i - lastIndex).inv() ushr 31)
                                    for (j in 0 until count) {
                                        // A control byte below 128 marks an occupied slot. Its
                                        // value sits at index i*8+j, and shifting moves to the
                                        // next byte.
                                        if ((slot and 0xffL) < 128L) {
                                            val interaction = values[(i shl 3) + j] as androidx.compose.foundation.interaction.o_2
                                            kotlinx.coroutines.w_2.p(
                                                node.y0(),
                                                null,
                                                androidx.compose.foundation.f_2(node, interaction, null),
                                                3,
                                            )
                                        }
                                        slot = slot shr 8
                                    }
                                    // Only the last group gives a count below 8, so this ends the
                                    // scan after it.
                                    if (count != 8) break
                                }
                                if (i == lastIndex) break
                                i++
                            }
                        }
                    }
                    // Clearing happens after launching, so each launch still received its value.
                    interactions.a()
                    node.R0()
                }
                Unit
            }
            23 -> {
                val event = (p as KeyInput).event
                val input = receiver as a1_2
                val selection = input.f
                val editable = input.d
                var handled = true
                // A commit is built only for a key-down event whose Unicode character is not a
                // control character.
                val commit: androidx.compose.ui.text.input.a_2? =
                    if (event.action == KeyEvent.ACTION_DOWN && !Character.isISOControl(event.unicodeChar)) {
                        val deadKeys = input.i
                        val unicodeChar = event.unicodeChar
                        // A dead-key press only records the accent and produces no text. The next
                        // key is combined with it through `getDeadChar`, and if no combination
                        // exists that key's own character is used and the accent is dropped.
                        val codePoint: Int? = if ((unicodeChar and KeyCharacterMap.COMBINING_ACCENT) != 0) {
                            deadKeys.a = unicodeChar and KeyCharacterMap.COMBINING_ACCENT_MASK
                            null
                        } else {
                            val deadChar = deadKeys.a
                            if (deadChar != null) {
                                deadKeys.a = null
                                val combined = KeyCharacterMap.getDeadChar(deadChar, unicodeChar)
                                if (combined != 0) combined else unicodeChar
                            } else {
                                unicodeChar
                            }
                        }
                        if (codePoint != null) {
                            androidx.compose.ui.text.input.a_2(StringBuilder().appendCodePoint(codePoint).toString(), 1)
                        } else {
                            null
                        }
                    } else {
                        null
                    }
                if (commit != null) {
                    // On a read-only field the typed character is reported as unhandled rather
                    // than applied.
                    if (editable) {
                        input.a(GeoUtils.singletonList(commit))
                        selection.a = null
                    } else {
                        handled = false
                    }
                } else if (CommonUtils.keyType(event) == 2) {
                    // A command is run only when the key maps to one, and commands for which `a()`
                    // is true also require the field to be editable.
                    val command = input.j.a(event)
                    if (command != null && (!command.a() || editable)) {
                        val consumed = Ref.BooleanRef()
                        consumed.element = true
                        val action = Z0_2(command, input, consumed)
                        val value: B_2 = input.c
                        val preparer = W0_2(value, input.g, input.a.d(), selection)
                        action.h(preparer)
                        val newText = preparer.g
                        // A new value is pushed only when the selection or the text actually
                        // changed, which avoids redundant updates.
                        if (!P_2.a(preparer.f, value.b) || newText != value.a) {
                            input.k.h(B_2.a(value, newText, preparer.f, 4))
                        }
                        input.h?.e = true
                        // The result depends on the `consumed` flag, which the action created
                        // above can clear.
                        handled = consumed.element
                    } else {
                        handled = false
                    }
                } else {
                    handled = false
                }
                handled
            }
            24 -> {
                val listener = p as () -> Unit
                val listeners = (receiver as D_2).y0
                // A listener is added only when `c` gives a negative result, so adding the same
                // listener twice leaves a single entry.
                if (listeners.c(listener) < 0) {
                    listeners.f(listener)
                }
                Unit
            }
            25 -> {
                val direction = (p as androidx.compose.ui.focus.e_2).a
                val view = receiver as D_2
                // Directions 7 and 8 return false at once. A direction with no Android mapping
                // throws `IllegalStateException`.
                if (direction != 7 && direction != 8) {
                    val androidDirection = androidx.compose.ui.focus.c_2.G(direction)
                        ?: throw IllegalStateException("Invalid focus direction")
                    val focusDirection = androidDirection.toInt()
                    val bounds = view.B()
                    val rect = if (bounds != null) A_2.B(bounds) else null
                    val finder = FocusFinder.getInstance()
                    // Without bounds, the search starts from the currently focused view. Otherwise
                    // it starts from the rectangle.
                    val next = if (rect == null) {
                        finder.findNextFocus(view, view.findFocus(), focusDirection)
                    } else {
                        finder.findNextFocusFromRect(view, rect, focusDirection)
                    }
                    if (next != null) androidx.compose.ui.focus.c_2.C(next, focusDirection, rect) else false
                } else {
                    false
                }
            }
            26 -> {
                (receiver as MainActivity).showToast(p as String)
                Unit
            }
            27 -> {
                val item = p as SubscriptionItem
                val activity = receiver as MainActivity
                // Ignored while another subscription id is set. The id is stored before pinging,
                // so repeated taps do nothing until it is cleared. The start time goes to the
                // result handler.
                if (activity.subscription.value == null) {
                    activity.subscription.value = item.id
                    val startedAt = System.currentTimeMillis()
                    activity.pingSubscription(item, true, PingResultHandler(activity, startedAt, item))
                }
                Unit
            }
            28 -> {
                (receiver as MainActivity).toggleCollapsed(p as SubscriptionItem)
                Unit
            }
            else -> {
                (receiver as MainActivity).handleAddAction(p as AddServerMethod)
                Unit
            }
        }
    }
}
