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
    public static LanSharingSettings parseLanSharing(JSONObject jSONObject) {
        Boolean bool;
        Object companion = LanSharingSettings.credentialGenerator;
        // opt returns null for a missing key, which fails the instanceof test and yields the
        // default false.
        Object opt = jSONObject.opt("enabled");
        boolean z = opt instanceof Boolean;
        Boolean bool2 = null;
        if (z) {
            bool = (Boolean) opt;
        } else {
            bool = null;
        }
        boolean z2 = false;
        boolean booleanValue = bool != null ? bool.booleanValue() : false;
        Integer parsePort = parsePort(jSONObject.opt("port"));
        // A port that parsePort rejects, such as 80, falls back to 10808.
        int intValue = parsePort != null ? parsePort.intValue() : 10808;
        Object opt2 = jSONObject.opt("requiresPassword");
        if (opt2 instanceof Boolean) {
            bool2 = (Boolean) opt2;
        }
        if (bool2 != null) {
            z2 = bool2.booleanValue();
        }
        // An invalid user or password becomes an empty string rather than null.
        String validCredential = validCredential(jSONObject.opt("user"));
        if (validCredential == null) {
            validCredential = "";
        }
        String validCredential2 = validCredential(jSONObject.opt("password"));
        return new LanSharingSettings(booleanValue, intValue, z2, validCredential, validCredential2 == null ? "" : validCredential2);
    }

    public static LanSharingSettings loadLanSharing(FlutterPrefs flutterPrefs) {
        Object obj = null;
        try {
            String string = flutterPrefs.getString("dodo.android.lan_sharing.v1");
            if (string != null) {
                obj = parseLanSharing(new JSONObject(string));
            }
        } catch (Throwable th) {
            // Any exception, including malformed JSON, becomes a Failure, which the next step
            // turns into default settings.
            obj = kotlin.ResultKt.createFailure(th);
        }
        LanSharingSettings lanSharingSettings = (LanSharingSettings) (!(obj instanceof Failure) ? obj : null);
        return lanSharingSettings == null ? new LanSharingSettings() : lanSharingSettings;
    }

    public static String validCredential(Object obj) {
        String str2 = obj instanceof String ? (String) obj : null;
        if (str2 != null) {
            int length = str2.length();
            // Accepts 4 to 32 characters, each an ASCII letter or digit: 'user1' passes, while
            // 'abc' and 'us-er' give null.
            if (4 <= length && length < 33) {
                for (int i = 0; i < str2.length(); i++) {
                    char charAt = str2.charAt(i);
                    if (!(('a' <= charAt && charAt < '{') || (('A' <= charAt && charAt < '[') || ('0' <= charAt && charAt < ':')))) {
                        return null;
                    }
                }
                return str2;
            }
        }
        return null;
    }

    public static Integer parsePort(Object obj) {
        long longValue;
        Long l;
        if (obj instanceof Boolean) {
            return null;
        }
        if (obj instanceof Integer) {
            longValue = ((Number) obj).intValue();
        } else if (obj instanceof Long) {
            longValue = ((Number) obj).longValue();
        } else {
            // Other number types, such as Float or BigDecimal, give null. A Double counts only
            // when it has no fraction, so 8080.0 gives 8080 and 8080.5 gives null.
            if (!(obj instanceof Double)) {
                return null;
            }
            Number number = (Number) obj;
            if (number.doubleValue() % 1.0d != 0.0d) {
                return null;
            }
            longValue = (long) number.doubleValue();
        }
        Long valueOf = Long.valueOf(longValue);
        // Only 1024 through 65535 pass; 65536 or a negative value gives null.
        if (1024 > longValue || longValue >= 65536) {
            l = null;
        } else {
            l = valueOf;
        }
        if (l != null) {
            return Integer.valueOf((int) l.longValue());
        }
        return null;
    }
}
