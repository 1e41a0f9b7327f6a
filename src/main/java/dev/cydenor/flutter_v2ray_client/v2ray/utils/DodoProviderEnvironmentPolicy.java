/*
 * Checks the env object of a provider extension against count, size and content limits and against
 * a deny-list of variable names, reporting each problem as an IllegalArgumentException whose
 * message is a short code. validate finds the env key without regard to case, rejects a second
 * match, then walks every entry and applies the limits in turn. protectedName is public, so it can
 * also be used on its own.
 */
package dev.cydenor.flutter_v2ray_client.v2ray.utils;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONObject;

/** Validates the env block of a provider configuration. */
public abstract class DodoProviderEnvironmentPolicy {
    /**
     * Returns false when env is absent or JSON null, and also for an empty object such as
     * {"env":{}}; it returns true only for a non-empty object that passes every check.
     */
    public static boolean validate(final JSONObject extension) {
        Object envelopeValue = null;
        var found = false;
        for (final var keys = extension.keys(); keys.hasNext();) {
            final var key = keys.next();
            if (!key.equalsIgnoreCase("env")) {
                continue;
            }
            if (found) {
                throw failure("provider_env_invalid");
            }
            envelopeValue = extension.opt(key);
            found = true;
        }
        // opt returns null when the key is missing, so a missing key and an explicit JSON null are
        // both treated as having no env.
        if (envelopeValue == null || envelopeValue == JSONObject.NULL) {
            return false;
        }
        if (!(envelopeValue instanceof JSONObject envelope)) {
            throw failure("provider_env_invalid");
        }
        if (envelope.length() > 128) {
            throw failure("provider_env_limit");
        }

        final var keys = envelope.keys();
        var bytes = 0;
        while (keys.hasNext()) {
            final var name = keys.next();
            final var rawValue = envelope.opt(name);
            // A JSON null value counts as the empty string, while numbers, booleans or nested
            // objects become null and are rejected just below.
            final var value = rawValue == JSONObject.NULL
                    ? ""
                    : rawValue instanceof String text ? text : null;
            if (name.isEmpty() || name.indexOf('=') >= 0 || name.indexOf('\0') >= 0 ||
                    value == null || value.indexOf('\0') >= 0) {
                throw failure("provider_env_invalid");
            }
            final var nameBytes = name.getBytes(StandardCharsets.UTF_8).length;
            final var valueBytes = value.getBytes(StandardCharsets.UTF_8).length;
            // Limits are counted in UTF-8 bytes rather than characters, so "é" counts as two bytes
            // toward the 16 KiB value cap.
            if (nameBytes > 256 || valueBytes > 16 * 1024) {
                throw failure("provider_env_limit");
            }
            // The running total covers names and values across all entries, which are at most 128.
            bytes += nameBytes + valueBytes;
            if (bytes > 64 * 1024) {
                throw failure("provider_env_limit");
            }
            // The protected-name check comes after the size checks, so an oversized protected
            // entry reports provider_env_limit.
            if (protectedName(name)) {
                throw failure("provider_env_protected");
            }
        }
        return envelope.length() != 0;
    }

    public static boolean protectedName(final String rawName) {
        // Input is trimmed, upper-cased with the root locale and has dots turned into underscores,
        // so " ld.preload" becomes "LD_PRELOAD" and matches the LD_ prefix.
        final var name = rawName.trim().toUpperCase(Locale.ROOT).replace('.', '_');
        for (final var prefix : new String[]{
                "XRAY_LOCATION_", "V2RAY_LOCATION_", "DODO_", "DYLD_", "LD_"
        }) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        // After the prefix test, these exact normalised names are also refused.
        return switch (name) {
            case "XRAY_LOCATION", "V2RAY_LOCATION", "DODO", "PATH", "HOME", "TMP",
                            "TMPDIR", "TEMP", "SSLKEYLOGFILE", "SSL_CERT_FILE",
                            "SSL_CERT_DIR", "XRAY_BROWSER_DIALER", "GODEBUG", "GOTRACEBACK",
                            "GOGC", "GOMEMLIMIT", "HTTP_PROXY", "HTTPS_PROXY", "ALL_PROXY",
                            "NO_PROXY", "REQUEST_METHOD", "RES_OPTIONS", "HOSTALIASES",
                            "LOCALDOMAIN", "GOMAXPROCS", "XRAY_RAY_BUFFER_SIZE",
                            "XRAY_TUN_FD", "XRAY_XUDP_BASEKEY" -> true;
            default -> false;
        };
    }

    private static IllegalArgumentException failure(final String code) {
        return new IllegalArgumentException(code);
    }
}
