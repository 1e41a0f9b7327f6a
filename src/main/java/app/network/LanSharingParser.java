/*
 * Reads LAN sharing settings from a JSON object, falling back to a default for each field that is
 * missing, mistyped or out of range. loadLanSharing fetches the stored JSON string and parses it
 * through parseLanSharing. It returns default settings when the string is absent or any step
 * throws. validCredential and parsePort do the per-field checks.
 */
package app.network;

import org.json.JSONObject;

import kotlin.Result.Failure;
import app.storage.FlutterPrefs;

public final class LanSharingParser {
    public static LanSharingSettings parseLanSharing(JSONObject json) {
        Boolean enabledFlag;
        // opt returns null for a missing key, which fails the instanceof test and yields the
        // default false.
        Object enabledValue = json.opt("enabled");
        Boolean requiresPasswordFlag = null;
        if (enabledValue instanceof Boolean) {
            enabledFlag = (Boolean) enabledValue;
        } else {
            enabledFlag = null;
        }
        boolean requiresPassword = false;
        boolean enabled = enabledFlag != null ? enabledFlag.booleanValue() : false;
        Integer parsedPort = parsePort(json.opt("port"));
        // A port that parsePort rejects, such as 80, falls back to 10808.
        int port = parsedPort != null ? parsedPort.intValue() : 10808;
        Object requiresPasswordValue = json.opt("requiresPassword");
        if (requiresPasswordValue instanceof Boolean) {
            requiresPasswordFlag = (Boolean) requiresPasswordValue;
        }
        if (requiresPasswordFlag != null) {
            requiresPassword = requiresPasswordFlag.booleanValue();
        }
        // An invalid user or password becomes an empty string rather than null.
        String user = validCredential(json.opt("user"));
        if (user == null) {
            user = "";
        }
        String password = validCredential(json.opt("password"));
        return new LanSharingSettings(enabled, port, requiresPassword, user, password == null ? "" : password);
    }

    public static LanSharingSettings loadLanSharing(FlutterPrefs prefs) {
        Object result = null;
        try {
            String stored = prefs.getString("dodo.android.lan_sharing.v1");
            if (stored != null) {
                result = parseLanSharing(new JSONObject(stored));
            }
        } catch (Throwable th) {
            // Any exception, including malformed JSON, becomes a Failure, which the next step
            // turns into default settings.
            result = kotlin.ResultKt.createFailure(th);
        }
        LanSharingSettings lanSharingSettings = (LanSharingSettings) (!(result instanceof Failure) ? result : null);
        return lanSharingSettings == null ? new LanSharingSettings() : lanSharingSettings;
    }

    public static String validCredential(Object value) {
        String text = value instanceof String ? (String) value : null;
        if (text != null) {
            int length = text.length();
            // Accepts 4 to 32 characters, each an ASCII letter or digit: 'user1' passes, while
            // 'abc' and 'us-er' give null.
            if (4 <= length && length < 33) {
                for (int i = 0; i < text.length(); i++) {
                    char c = text.charAt(i);
                    if (!(('a' <= c && c < '{') || (('A' <= c && c < '[') || ('0' <= c && c < ':')))) {
                        return null;
                    }
                }
                return text;
            }
        }
        return null;
    }

    public static Integer parsePort(Object value) {
        long longValue;
        Long port;
        if (value instanceof Boolean) {
            return null;
        }
        if (value instanceof Integer) {
            longValue = ((Number) value).intValue();
        } else if (value instanceof Long) {
            longValue = ((Number) value).longValue();
        } else {
            // Other number types, such as Float or BigDecimal, give null. A Double counts only
            // when it has no fraction, so 8080.0 gives 8080 and 8080.5 gives null.
            if (!(value instanceof Double)) {
                return null;
            }
            Number number = (Number) value;
            if (number.doubleValue() % 1.0d != 0.0d) {
                return null;
            }
            longValue = (long) number.doubleValue();
        }
        Long boxed = Long.valueOf(longValue);
        // Only 1024 through 65535 pass; 65536 or a negative value gives null.
        if (1024 > longValue || longValue >= 65536) {
            port = null;
        } else {
            port = boxed;
        }
        if (port != null) {
            return Integer.valueOf((int) port.longValue());
        }
        return null;
    }
}
