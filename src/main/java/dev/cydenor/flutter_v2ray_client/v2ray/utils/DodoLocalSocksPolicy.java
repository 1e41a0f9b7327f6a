package dev.cydenor.flutter_v2ray_client.v2ray.utils;

import java.security.SecureRandom;

import org.json.JSONArray;
import org.json.JSONObject;

/** Binds SOCKS inbounds to loopback and gives them random password authentication. */
public abstract class DodoLocalSocksPolicy {
    private static final SecureRandom RANDOM = new SecureRandom();

    public static String protectVpnRuntime(final String configurationJson) {
        try {
            final var root = new JSONObject(configurationJson);
            final var inboundsKey = uniqueField(root, "inbounds");
            // A configuration with no inbounds, or with null inbounds, is returned as the exact
            // input string.
            if (inboundsKey == null || root.isNull(inboundsKey)) {
                return configurationJson;
            }
            final var inbounds = root.getJSONArray(inboundsKey);
            var changed = false;
            for (var index = 0; index < inbounds.length(); index++) {
                final var inbound = inbounds.getJSONObject(index);
                final var protocolKey = uniqueField(inbound, "protocol");
                if (protocolKey == null ||
                        !"socks".equalsIgnoreCase(inbound.optString(protocolKey))) {
                    continue;
                }
                final var settingsKey = uniqueField(inbound, "settings");
                // A socks inbound without settings gets a new empty object, which is attached
                // further down.
                final var settings = settingsKey == null || inbound.isNull(settingsKey)
                                ? new JSONObject()
                                : inbound.getJSONObject(settingsKey);
                removeAliases(inbound, "listen");
                inbound.put("listen", "127.0.0.1");
                removeAliases(settings, "auth");
                removeAliases(settings, "accounts");
                settings.put("auth", "password");
                settings.put(
                        "accounts",
                        new JSONArray()
                                .put(
                                        new JSONObject()
                                                .put("user", credential())
                                                .put("pass", credential())));
                // If settings was stored under another casing, such as "Settings", that key is
                // dropped so that only the lowercase key holds the rewritten object.
                if (settingsKey != null && !"settings".equals(settingsKey)) {
                    inbound.remove(settingsKey);
                }
                inbound.put("settings", settings);
                changed = true;
            }
            // When no socks inbound was found, the original text is returned, so its formatting
            // and key order are kept.
            return changed ? root.toString() : configurationJson;
        } catch (final Exception failure) {
            throw new IllegalArgumentException(
                    "Unsupported Android local SOCKS configuration");
        }
    }

    private static void removeAliases(final JSONObject object, final String canonicalKey) {
        final var matched = uniqueField(object, canonicalKey);
        if (matched != null) {
            object.remove(matched);
        }
    }

    /**
     * Returns the one key that equals canonicalKey ignoring case, or null if there is none; keys
     * like "auth" and "Auth" together throw.
     */
    private static String uniqueField(final JSONObject object, final String canonicalKey) {
        String matched = null;
        for (final var keyIterator = object.keys(); keyIterator.hasNext();) {
            final var candidate = keyIterator.next();
            if (!candidate.equalsIgnoreCase(canonicalKey)) {
                continue;
            }
            if (matched != null) {
                throw new IllegalArgumentException();
            }
            matched = candidate;
        }
        return matched;
    }

    /**
     * Produces 48 lowercase hex characters from 24 random bytes, two per byte.
     */
    private static String credential() {
        final var random = new byte[24];
        RANDOM.nextBytes(random);
        final var hex = new char[random.length * 2];
        final var alphabet = "0123456789abcdef".toCharArray();
        for (var index = 0; index < random.length; index++) {
            // Masking undoes sign extension, for example byte 0xA7 (−89) becomes 167, giving the
            // high nibble 10 ('a') and the low nibble 7 ('7').
            final var unsigned = random[index] & 0xff;
            hex[index * 2] = alphabet[unsigned >>> 4];
            hex[index * 2 + 1] = alphabet[unsigned & 15];
        }
        return new String(hex);
    }
}
