/*
 * Decodes encrypted subscription links and decrypts age-format response bodies, using key material
 * held in a JSON config. The constructor checks the config's schema and key lists once, and
 * parseLink and decrypt later read their keys from that same config object. parseLink takes a
 * five-segment link, unwraps an AES-256-GCM content key with RSA-OAEP-256, decrypts and checks the
 * JSON payload, and returns a map of the subscription URL, the original link, an age flag and an
 * optional name. decrypt accepts binary or armored age input, finds a file key through the
 * configured key pairs, verifies the header MAC and decrypts the chunked payload, which must be
 * JSON. Rejections in both decoding methods are reported as reason codes such as link_format,
 * payload or age_authentication.
 */
package app.subscription;

import collections.ByteArrays;
import collections.Lists;
import collections.Ranges;
import collections.ReaderCallback2;

import android.support.v4.media.session.e_2;

import runtime.Cursor;
import runtime.EmptyListener;
import runtime.Objects2;

import ranges.IntRange;
import ranges.IntRangeIterator;

import encoding.Encoding;

import sequences.Iterators;

import text.Charsets;
import text.Strings;
import text.Text;

import app.util.PayloadCodec;

import crypto.ScalarMult;
import params.KeyParam;

import tuples.HeaderEntry;

import sets.Sets;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class SubscriptionLinkDecoder {
    /**
     * Shared by both decoding paths: parseLink reads its RSA key list and decrypt reads ageKeys
     * from this object on every call, so changes made to it later affect later calls.
     */
    public final JSONObject config;

    public SubscriptionLinkDecoder(JSONObject jSONObject) throws JSONException, SubscriptionException {
        this.config = jSONObject;
        // Only schema version 1 is accepted; a missing schema reads as 0 through optInt and is
        // rejected as well.
        if (jSONObject.optInt("schema") != 1) {
            throw new SubscriptionException("keys");
        }
        // each key list must hold one to four entries without duplicate values
        for (String str : (List<String>) e_2.c0(new String[]{"", "ageKeys"})) {
            // getJSONArray throws JSONException when a list is missing or is not an array, and
            // that exception leaves the constructor unchanged.
            JSONArray jSONArray = this.config.getJSONArray(str);
            int length = jSONArray.length();
            // Example: an empty list (0) or a five-entry list fails; lengths 1 through 4 pass.
            if (1 > length || length >= 5) {
                throw new SubscriptionException("keys");
            }
            IntRange indices = e_2.F0(0, jSONArray.length());
            ArrayList arrayList = new ArrayList(Ranges.toList(indices));
            Iterator it = indices.iterator();
            while (((IntRangeIterator) it).hasNext) {
                arrayList.add(jSONArray.getJSONObject(((IntRangeIterator) it).nextInt()).getString(""));
            }
            // Any repeated value makes the distinct size smaller than the full size, which fails
            // with the keys code.
            if (Lists.distinct(arrayList).size() != arrayList.size()) {
                throw new SubscriptionException("keys");
            }
        }
    }

    public final LinkedHashMap parseLink(String str) throws SubscriptionException {
        try {
            // Surrounding whitespace is trimmed first, and this trimmed text is what the result
            // later returns as originalLink.
            String link = Text.trim(str).toString();
            if (Strings.startsWith(link, "dodoapp://crypt1/")) {
                byte[] bytes = link.getBytes(Charsets.PRIMARY);
                // The whole link is capped at 16384 encoded bytes before any decoding work is
                // done.
                if (bytes.length <= 16384) {
                    // The 17 characters skipped are the scheme prefix just matched; the rest must
                    // split into exactly five non-empty segments, used below as header, encrypted
                    // key, IV, ciphertext and tag.
                    List list = Text.split(link.substring(17), new char[]{});
                    if (list.size() != 5) {
                        PayloadCodec.throwFailure("link_format");
                        throw null;
                    }
                    if (!list.isEmpty()) {
                        for (String part : (List<String>) list) {
                            if (part.length() == 0) {
                                PayloadCodec.throwFailure("link_format");
                                throw null;
                            }
                        }
                    }
                    // The header segment is Base64-decoded, read as UTF-8 and parsed as a JSON
                    // object.
                    JSONObject header = PayloadCodec.parseJsonObject(PayloadCodec.decodeUtf8(PayloadCodec.decodeBase64((String) list.get(0), 4)));
                    // The header must have exactly four members, three of them with fixed values
                    // including the subscription JWE type, and one string-valued member that is
                    // used below to pick the key.
                    if (header.length() != 4 || !Objects2.areEqual(header.opt(""), "") || !Objects2.areEqual(header.opt(""), "") || !Objects2.areEqual(header.opt(""), "dodo-subscription+jwe") || !(header.opt("") instanceof String)) {
                        PayloadCodec.throwFailure("algorithm");
                        throw null;
                    }
                    JSONArray jSONArray = this.config.getJSONArray("");
                    int length = jSONArray.length();
                    JSONObject privateJwk = null;
                    // The loop has no break, so when several entries match the header's
                    // identifier, the last one wins.
                    for (int i = 0; i < length; i++) {
                        JSONObject entry = jSONArray.getJSONObject(i);
                        if (Objects2.areEqual(entry.getString(""), header.getString(""))) {
                            privateJwk = entry.getJSONObject("privateJwk");
                        }
                    }
                    if (privateJwk == null) {
                        PayloadCodec.throwFailure("unknown_key");
                        throw null;
                    }
                    // RSA key components are read from the JWK as unsigned big-endian values
                    // through parseBigInt.
                    BigInteger modulus = parseBigInt(privateJwk, "");
                    int bitLength = modulus.bitLength();
                    // Example: a 2048-bit or 4096-bit modulus passes; 2047 or 4097 bits fails.
                    if (2048 > bitLength || bitLength >= 4097) {
                        PayloadCodec.throwFailure("keys");
                        throw null;
                    }
                    byte[] encryptedKey = PayloadCodec.decodeBase64((String) list.get(1), 4);
                    // The RSA ciphertext must be exactly the modulus length in bytes: (2048 + 7) /
                    // 8 = 256, while a 2049-bit modulus gives 257.
                    if (encryptedKey.length != (modulus.bitLength() + 7) / 8) {
                        PayloadCodec.throwFailure("link_format");
                        throw null;
                    }
                    // The eight values fill RSAPrivateCrtKeySpec in its order: modulus, public
                    // exponent, private exponent, the two primes, the two prime exponents and the
                    // CRT coefficient.
                    PrivateKey privateKey = KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateCrtKeySpec(modulus, parseBigInt(privateJwk, ""), parseBigInt(privateJwk, ""), parseBigInt(privateJwk, ""), parseBigInt(privateJwk, ""), parseBigInt(privateJwk, ""), parseBigInt(privateJwk, ""), parseBigInt(privateJwk, "")));
                    Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
                    // Mode 2 is Cipher.DECRYPT_MODE; OAEP uses SHA-256 both as the digest and for
                    // MGF1, with the default empty label.
                    cipher.init(2, privateKey, new OAEPParameterSpec("SHA-256", "", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
                    byte[] contentKey = cipher.doFinal(encryptedKey);
                    byte[] iv = PayloadCodec.decodeBase64((String) list.get(2), 4);
                    byte[] cipherText = PayloadCodec.decodeBase64((String) list.get(3), 4);
                    byte[] tag = PayloadCodec.decodeBase64((String) list.get(4), 4);
                    // The unwrapped key must be 32 bytes for AES-256, the GCM IV 12 bytes and the
                    // tag 16 bytes, and the ciphertext at most 8192 bytes.
                    if (contentKey.length != 32 || iv.length != 12 || tag.length != 16 || cipherText.length > 8192) {
                        PayloadCodec.throwFailure("link_format");
                        throw null;
                    }
                    Cipher cipher2 = Cipher.getInstance("AES/GCM/NoPadding");
                    // The 128-bit GCM tag length matches the 16-byte tag checked above.
                    cipher2.init(2, new SecretKeySpec(contentKey, "AES"), new GCMParameterSpec(128, iv));
                    // the encoded header is authenticated as additional data
                    byte[] aad = ((String) list.get(0)).getBytes(Charsets.SECONDARY);
                    cipher2.updateAAD(aad);
                    int cipherTextLength = cipherText.length;
                    int tagLength = tag.length;
                    // Java's GCM decryption expects the tag appended to the ciphertext, so the two
                    // segments are joined: 100 ciphertext bytes plus 16 tag bytes give a 116-byte
                    // input.
                    byte[] sealed = Arrays.copyOf(cipherText, cipherTextLength + tagLength);
                    System.arraycopy(tag, 0, sealed, cipherTextLength, tagLength);
                    // A tag mismatch throws here, and the outer catch reports it as the decryption
                    // failure.
                    byte[] plainText = cipher2.doFinal(sealed);
                    JSONObject payload = PayloadCodec.parseJsonObject(PayloadCodec.decodeUtf8(plainText));
                    int fieldCount = payload.length();
                    // The payload must have four or five members; of the allowed names, name is
                    // the only one not required by the value checks below.
                    if (4 > fieldCount || fieldCount >= 6) {
                        PayloadCodec.throwFailure("payload");
                        throw null;
                    }
                    Iterator<String> keys = payload.keys();
                    Iterator it = Iterators.toList(keys).iterator();
                    while (it.hasNext()) {
                        // Every member name must belong to the allowed set, so an unknown name
                        // fails even when the member count is right.
                        if (!Sets.setOf(new String[]{"", "type", "url", "response", "name"}).contains((String) it.next())) {
                            PayloadCodec.throwFailure("payload");
                            throw null;
                        }
                    }
                    // Values are checked by type and content: a version of 1, the subscription-url
                    // type, a string url, and a response of either auto or age1-required.
                    if (!Objects2.areEqual(payload.opt(""), 1) || !Objects2.areEqual(payload.opt("type"), "subscription-url") || !(payload.opt("url") instanceof String) || !Lists.contains(e_2.c0(new String[]{"auto", "age1-required"}), payload.opt("response"))) {
                        PayloadCodec.throwFailure("payload");
                        throw null;
                    }
                    String string = payload.getString("url");
                    // The URL must pass validateHttpsUrl before any result is built.
                    PayloadCodec.validateHttpsUrl(string);
                    // A missing name becomes null, which validateName accepts.
                    Object name = payload.has("name") ? payload.get("name") : null;
                    validateName(name);
                    HeaderEntry[] entries = new HeaderEntry[3];
                    entries[0] = new HeaderEntry("url", string);
                    entries[1] = new HeaderEntry("originalLink", link);
                    // requireAge is true only for the age1-required response; auto gives false.
                    entries[2] = new HeaderEntry("requireAge", Boolean.valueOf(Objects2.areEqual(payload.getString("response"), "age1-required")));
                    LinkedHashMap result = new LinkedHashMap(ReaderCallback2.mapCapacity(3));
                    ReaderCallback2.putAllPairs(result, entries);
                    // The name key is added only for string names, so the map holds three or four
                    // entries.
                    if (name instanceof String) {
                        result.put("name", name);
                    }
                    return result;
                }
                PayloadCodec.throwFailure("link_format");
                throw null;
            }
            PayloadCodec.throwFailure("link_format");
            throw null;
        } catch (SubscriptionException e) {
            throw e;
        } catch (Exception unused) {
            PayloadCodec.throwFailure("decryption");
            throw null;
        }
    }

    /**
     * Reads a JWK member as Base64 and builds a non-negative BigInteger from the big-endian bytes;
     * signum 1 keeps a leading high bit from making it negative, so a single 0xFF byte gives 255,
     * not -1. A missing member throws JSONException.
     */
    public static final BigInteger parseBigInt(JSONObject jSONObject, String str) throws JSONException {
        String string = jSONObject.getString(str);
        return new BigInteger(1, PayloadCodec.decodeBase64(string, 4));
    }

    /**
     * Accepts null, meaning no name, or a non-empty string with no surrounding whitespace, at most
     * 120 bytes in the primary charset and free of control characters; anything else, including a
     * non-string value, fails with the payload code.
     */
    public static void validateName(Object obj) throws SubscriptionException {
        if (obj != null) {
            if (obj instanceof String) {
                CharSequence charSequence = (CharSequence) obj;
                if (charSequence.length() != 0 && obj.equals(Text.trim((String) obj).toString())) {
                    byte[] bytes = ((String) obj).getBytes(Charsets.PRIMARY);
                    if (bytes.length <= 120) {
                        // control characters are not allowed
                        for (int i = 0; i < charSequence.length(); i++) {
                            char c = charSequence.charAt(i);
                            // Characters below space and DEL (127) are rejected; all other
                            // characters, including those above 127, pass.
                            if (c < ' ' || c == 127) {
                                throw new SubscriptionException("payload");
                            }
                        }
                        return;
                    }
                }
            }
            throw new SubscriptionException("payload");
        }
    }

    public final byte[] decrypt(byte[] bArr) throws SubscriptionException {
        try {
            // The raw input is capped at 8,000,000 bytes before parsing; the same limit is applied
            // later to the decrypted output.
            if (bArr.length > 8000000) {
                PayloadCodec.throwFailure("body_limit");
                throw null;
            }
            // source.data holds the bytes the header parser reads; the armored branch replaces
            // them with the decoded binary, so every later read sees the binary form.
            EmptyListener source = new EmptyListener();
            source.data = bArr;
            String prefix = new String(Lists.unwrap(ByteArrays.toByteArray(bArr)), Charsets.SECONDARY);
            if (Strings.startsWith(prefix, "")) {
                // armored input: the lines between the markers hold the encoded file
                List lines = Text.split(Text.splitOn(Strings.replace(PayloadCodec.asciiToString(bArr), "\r\n", "\n"), '\n'), new char[]{});
                // Armor needs at least three lines: the begin marker, one or more body lines and
                // the end marker.
                if (lines.size() < 3 || !Objects2.areEqual(Lists.first(lines), "") || !Objects2.areEqual(Lists.last(lines), "-----END AGE ENCRYPTED FILE-----")) {
                    PayloadCodec.throwFailure("age_format");
                    throw null;
                }
                List body = lines.subList(1, lines.size() - 1);
                if (body != null && !body.isEmpty()) {
                    Iterator it = body.iterator();
                    while (it.hasNext()) {
                        String line = (String) it.next();
                        // Each body line holds 1 to 64 characters.
                        if (line.length() == 0 || line.length() > 64) {
                            PayloadCodec.throwFailure("age_format");
                            throw null;
                        }
                    }
                }
                // All body lines except the last must be exactly 64 characters; for example, a
                // 100-character body must be split 64 + 36, not 50 + 50.
                List fullLines = body.subList(0, body.size() - 1);
                if (!fullLines.isEmpty()) {
                    Iterator it2 = fullLines.iterator();
                    while (it2.hasNext()) {
                        if (((String) it2.next()).length() != 64) {
                            PayloadCodec.throwFailure("age_format");
                            throw null;
                        }
                    }
                }
                String joined = Lists.joinToString(body, "", null, null, null, 62);
                // The body lines are joined without separators and then decoded.
                byte[] decoded = Encoding.decode(joined);
                source.data = decoded;
                // Re-encoding the decoded bytes must reproduce the joined text exactly, so
                // non-canonical encodings are rejected.
                if (!Encoding.encode(decoded).equals(joined)) {
                    PayloadCodec.throwFailure("age_format");
                    throw null;
                }
            }
            Cursor cursor = new Cursor();
            // The first line must be the age v1 version line; readLine fails when no newline ends
            // it.
            if (!readLine(cursor, source).equals("age-encryption.org/v1")) {
                PayloadCodec.throwFailure("age_version");
                throw null;
            }
            ArrayList<Stanza> stanzas = new ArrayList<>();
            while (true) {
                String line = readLine(cursor, source);
                if (!Strings.startsWith(line, "--- ")) {
                    // Any line other than a stanza line or the MAC line is an error, and so is a
                    // seventeenth stanza: at most 16 are read.
                    if (!Strings.startsWith(line, "-> ") || stanzas.size() >= 16) {
                        PayloadCodec.throwFailure("age_stanzas");
                        throw null;
                    }
                    String argsText = line.substring(3);
                    List args = Text.split(argsText, new char[]{});
                    if (!args.isEmpty()) {
                        Iterator it3 = args.iterator();
                        while (it3.hasNext()) {
                            String arg = (String) it3.next();
                            if (arg.length() == 0) {
                                PayloadCodec.throwFailure("age_header");
                                throw null;
                            }
                            for (int i = 0; i < arg.length(); i++) {
                                char c = arg.charAt(i);
                                // Each argument must be non-empty and use only printable ASCII
                                // from '!' to '~'.
                                if ('!' > c || c >= 127) {
                                    PayloadCodec.throwFailure("age_header");
                                    throw null;
                                }
                            }
                        }
                    }
                    // the stanza body ends with the first line shorter than 64 characters
                    StringBuilder sb = new StringBuilder();
                    while (true) {
                        String bodyLine = readLine(cursor, source);
                        // Example: a 100-character body arrives as a 64-character line and then a
                        // 36-character line, while a 64-character body needs an empty line after
                        // it to end.
                        if (bodyLine.length() > 64) {
                            PayloadCodec.throwFailure("age_header");
                            throw null;
                        }
                        sb.append(bodyLine);
                        if (bodyLine.length() < 64) {
                            String string = sb.toString();
                            // The stanza keeps its argument list and its decoded body for the
                            // recipient loop below.
                            stanzas.add(new Stanza(args, PayloadCodec.decodeBase64(string, 2)));
                            break;
                        }
                    }
                } else {
                    String macText = line.substring(4);
                    byte[] mac = PayloadCodec.decodeBase64(macText, 6);
                    // A MAC that is not 32 bytes, or a MAC line that comes before any stanza,
                    // leaves the loop and ends in the age_header failure after it.
                    if (mac.length != 32 || stanzas.isEmpty()) {
                        break;
                    }
                    // the header MAC covers everything up to and including the "---" marker
                    byte[] headerBytes = ByteArrays.slice((byte[]) source.data, 0, cursor.position - line.length() + 2);
                    // an scrypt stanza must be the only one
                    if (!stanzas.isEmpty()) {
                        for (Stanza stanza : stanzas) {
                            if (Objects2.areEqual(Lists.first(stanza.args), "scrypt")) {
                                // The scan stops at the first scrypt stanza and fails when any
                                // other stanza exists alongside it.
                                if (stanzas.size() != 1) {
                                    PayloadCodec.throwFailure("age_stanzas");
                                    throw null;
                                }
                                break;
                            }
                        }
                    }
                    byte[] fileKey = null;
                    for (Stanza stanza : stanzas) {
                        // Only stanzas of the one recipient type handled here are tried; all
                        // others are skipped.
                        if (!Objects2.areEqual(Lists.first(stanza.args), "")) {
                            continue;
                        }
                        // This type needs exactly two arguments, the type and an encoded 32-byte
                        // share, and a 32-byte body, which is a 16-byte file key plus a 16-byte
                        // tag.
                        if (stanza.args.size() != 2 || stanza.body.length != 32) {
                            PayloadCodec.throwFailure("age_stanza");
                            throw null;
                        }
                        byte[] share = PayloadCodec.decodeBase64((String) stanza.args.get(1), 6);
                        if (share.length != 32) {
                            PayloadCodec.throwFailure("age_stanza");
                            throw null;
                        }
                        JSONArray jSONArray = this.config.getJSONArray("ageKeys");
                        int keyCount = jSONArray.length();
                        // The configured key pairs are tried in order until one unwraps the file
                        // key.
                        for (int keyIndex = 0; keyIndex < keyCount; keyIndex++) {
                            JSONObject jSONObject = jSONArray.getJSONObject(keyIndex);
                            byte[] privateKey = Encoding.decode(jSONObject.getString("privateKey"));
                            byte[] publicKey = Encoding.decode(jSONObject.getString("publicKey"));
                            // A malformed configured key fails with the keys code even when a
                            // later key would have matched.
                            if (privateKey.length != 32 || publicKey.length != 32) {
                                PayloadCodec.throwFailure("keys");
                                throw null;
                            }
                            byte[] sharedSecret = new byte[32];
                            ScalarMult scalarMult = new ScalarMult(8, false);
                            scalarMult.init(new KeyParam(0, privateKey));
                            scalarMult.calculate(new KeyParam(share), sharedSecret);
                            // an all-zero shared secret is rejected
                            int nonZeroIndex = 0;
                            while (nonZeroIndex < 32 && sharedSecret[nonZeroIndex] == 0) {
                                nonZeroIndex++;
                            }
                            if (nonZeroIndex >= 32) {
                                PayloadCodec.throwFailure("age_stanza");
                                throw null;
                            }
                            // The salt is the share followed by the configured public key, 32 + 32
                            // = 64 bytes.
                            byte[] salt = Arrays.copyOf(share, share.length + publicKey.length);
                            System.arraycopy(publicKey, 0, salt, share.length, publicKey.length);
                            byte[] wrapKey = PayloadCodec.deriveKeyStream(sharedSecret, salt, "age-encryption.org/v1/X25519");
                            byte[] unwrapped;
                            try {
                                unwrapped = PayloadCodec.chaCha20Poly1305Decrypt(wrapKey, new byte[12], stanza.body);
                            } catch (Exception unused) {
                                // not this key, try the next one
                                continue;
                            }
                            // A 16-byte result becomes the file key and ends both loops; any other
                            // length moves on to the next key.
                            if (unwrapped.length == 16) {
                                fileKey = unwrapped;
                                break;
                            }
                        }
                        if (fileKey != null) {
                            break;
                        }
                    }
                    // The failure is reported as age_key when a stanza of the handled type was
                    // present but no configured key opened it, and as age_recipient_unsupported
                    // otherwise.
                    if (fileKey == null) {
                        if (!stanzas.isEmpty()) {
                            for (Stanza stanza : stanzas) {
                                if (Objects2.areEqual(Lists.first(stanza.args), "")) {
                                    PayloadCodec.throwFailure("age_key");
                                    throw null;
                                }
                            }
                        }
                        PayloadCodec.throwFailure("age_recipient_unsupported");
                        throw null;
                    }
                    // The MAC key is derived from the file key with an empty salt and the header
                    // label, and MessageDigest.isEqual compares the HMAC-SHA256 of the header
                    // bytes in time that does not depend on where the bytes differ.
                    if (!MessageDigest.isEqual(PayloadCodec.hmacSha256(PayloadCodec.deriveKeyStream(fileKey, new byte[0], "header"), headerBytes), mac)) {
                        PayloadCodec.throwFailure("age_authentication");
                        throw null;
                    }
                    // At least 32 bytes must remain: the 16-byte payload nonce plus one 16-byte
                    // tag.
                    if (((byte[]) source.data).length - cursor.position < 32) {
                        PayloadCodec.throwFailure("age_payload");
                        throw null;
                    }
                    int nonceStart = cursor.position;
                    byte[] payloadNonce = ByteArrays.slice((byte[]) source.data, nonceStart, nonceStart + 16);
                    cursor.position += 16;
                    // The payload key is derived from the file key, with the payload nonce as
                    // salt.
                    byte[] payloadKey = PayloadCodec.deriveKeyStream(fileKey, payloadNonce, "payload");
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    long j = 0;
                    while (true) {
                        int position = cursor.position;
                        // Once every chunk is consumed, the plaintext must be UTF-8 JSON whose top
                        // level is a single object or array with only whitespace after it;
                        // nextClean returns 0 at the end of input.
                        if (position >= ((byte[]) source.data).length) {
                            byte[] byteArray = byteArrayOutputStream.toByteArray();
                            String json = PayloadCodec.decodeUtf8(byteArray);
                            PayloadCodec.validateJsonNesting(json);
                            JSONTokener jSONTokener = new JSONTokener(json);
                            Object value = jSONTokener.nextValue();
                            if (!(value instanceof JSONObject) && !(value instanceof JSONArray)) {
                                PayloadCodec.throwFailure("age_json");
                                throw null;
                            }
                            if (jSONTokener.nextClean() != 0) {
                                PayloadCodec.throwFailure("age_json");
                                throw null;
                            }
                            return byteArray;
                        }
                        // Each chunk is at most 65552 bytes, a 65536-byte plaintext plus its
                        // 16-byte tag; the final chunk takes whatever remains.
                        int chunkLength = Math.min(65552, ((byte[]) source.data).length - position);
                        // A chunk shorter than a tag cannot be valid, and after the first chunk a
                        // bare 16-byte tag, which would be an empty chunk, is rejected.
                        if (chunkLength < 16 || (j > 0 && chunkLength == 16)) {
                            PayloadCodec.throwFailure("age_payload");
                            throw null;
                        }
                        // nonce: big-endian chunk counter followed by the last-chunk flag
                        byte[] chunkNonce = new byte[12];
                        long counter = j;
                        j++;
                        // Indexes 10 down to 0 receive the counter, low byte first, so counter 1
                        // sets index 10 to 1 and counter 256 sets index 9 to 1.
                        for (int i = 10; -1 < i; i--) {
                            chunkNonce[i] = (byte) (counter & 255);
                            counter >>>= 8;
                        }
                        int chunkStart = cursor.position;
                        int chunkEnd = chunkLength + chunkStart;
                        // Only the chunk that ends exactly at the data end gets flag 1; for
                        // example, 70000 bytes after the nonce split into chunks of 65552 and 4448
                        // bytes, flagged 0 and then 1.
                        chunkNonce[11] = chunkEnd == ((byte[]) source.data).length ? (byte) 1 : (byte) 0;
                        byte[] chunk = PayloadCodec.chaCha20Poly1305Decrypt(payloadKey, chunkNonce, ByteArrays.slice((byte[]) source.data, chunkStart, chunkEnd));
                        // The decrypted total is checked before each write, so the output never
                        // grows past 8,000,000 bytes.
                        if (byteArrayOutputStream.size() + chunk.length > 8000000) {
                            PayloadCodec.throwFailure("body_limit");
                            throw null;
                        }
                        byteArrayOutputStream.write(chunk);
                        cursor.position += chunkLength;
                    }
                }
            }
            PayloadCodec.throwFailure("age_header");
            throw null;
        } catch (SubscriptionException e) {
            throw e;
        } catch (Exception unused) {
            PayloadCodec.throwFailure("age_authentication");
            throw null;
        }
    }

    /**
     * Reads bytes from cursor.position up to the next newline byte (10), returns them as ASCII
     * text without the newline, and leaves the cursor just after the newline.
     */
    public static final String readLine(Cursor cursor, EmptyListener source) throws SubscriptionException {
        int start = cursor.position;
        int position;
        byte[] data;
        while (true) {
            position = cursor.position;
            data = (byte[]) source.data;
            if (position >= data.length || data[position] == 10) {
                break;
            }
            cursor.position = position + 1;
        }
        // Input that ends without a newline, or a newline found at index 65536 or later, fails
        // with age_header, so every header line must end within the first 65536 bytes.
        if (position >= data.length || position >= 65536) {
            throw new SubscriptionException("age_header");
        }
        String line = PayloadCodec.asciiToString(ByteArrays.slice(data, start, position));
        cursor.position++;
        return line;
    }
}
