package app.log;

import android.app.ActivityManager;

import app.logcat.SecretRedactor;
import app.functional.l_2;

import java.net.URI;
import java.util.Map;
import java.util.Set;

import k6.r_2;

/**
 * One function object per kind, chosen by the constructor argument.
 */
public final class LogRedactor implements l_2 {
	public final int kind;

	public LogRedactor(int kind) {
		this.kind = kind;
	}

	public LogRedactor(RecentKeys outer) {
		this.kind = 0;
	}

	@Override
	public final Object a(Object input) {
		return switch (kind) {
			case 0 -> {
				a0.b_2 store = (a0.b_2) input;
				a0.e_2 countKey = RecentKeys.COUNT_KEY;
				long count = 0L;
				// Keeps only today's key in each set and deletes sets without it. The count
				// becomes the number of sets kept, and the count entry is removed when it is zero.
				for (Map.Entry<?, ?> entry : ((Map<?, ?>) store.a()).entrySet()) {
					if (!(entry.getValue() instanceof Set)) {
						continue;
					}
					a0.e_2 key = (a0.e_2) entry.getKey();
					Set<String> set = (Set<String>) entry.getValue();
					String todayKey = RecentKeys.dayKeyOf(System.currentTimeMillis());
					if (set.contains(todayKey)) {
						count++;
						store.e(key, Set.of(todayKey));
					} else {
						store.d(key);
					}
				}
				if (count == 0L) {
					store.d(countKey);
				} else {
					store.e(countKey, count);
				}
				yield null;
			}
			case 1 -> {
				V5.g_2 result = (V5.g_2) input;
				yield result instanceof r_2 ? (r_2) result : null;
			}
			case 2 -> {
				ActivityManager.RunningAppProcessInfo process = (ActivityManager.RunningAppProcessInfo) input;
				// Matches processes of this app's uid that have a positive pid.
				yield process.uid == android.os.Process.myUid() && process.pid > 0;
			}
			case 3 -> {
				ActivityManager.RunningAppProcessInfo process = (ActivityManager.RunningAppProcessInfo) input;
				yield process.pid;
			}
			case 4 -> {
				String text = (String) input;
				// Truncates to 4096 before the patterns run and again afterwards, since markers
				// can lengthen the text.
				String limited = i6.j_2.O(text, 4096);
				// Proxy links are replaced before general URLs so they get their own marker.
				String noProxyLinks = SecretRedactor.PROXY_URI_PATTERN.d(limited, "<redacted-proxy-link>");
				String noUrls = SecretRedactor.URL_PATTERN.c(noProxyLinks, new LogRedactor(5));
				String noAuth = SecretRedactor.AUTH_TOKEN_PATTERN.d(noUrls, "<redacted-auth>");
				String noHeaders = SecretRedactor.HEADER_PATTERN.c(noAuth, new LogRedactor(6));
				String noJsonSecrets = SecretRedactor.JSON_SECRET_PATTERN.c(noHeaders, new LogRedactor(7));
				String noKeyValueSecrets = SecretRedactor.KEY_VALUE_SECRET_PATTERN.c(noJsonSecrets, new LogRedactor(8));
				String noUuids = SecretRedactor.UUID_PATTERN.d(noKeyValueSecrets, "<redacted-uuid>");
				String noEmails = SecretRedactor.EMAIL_PATTERN.d(noUuids, "<redacted-email>");
				yield i6.j_2.O(noEmails, 4096);
			}
			case 5 -> {
				i6.g_2 match = (i6.g_2) input;
				try {
					String group = match.a.group();
					URI uri = new URI(group);
					String host = uri.getHost();
					if (host != null) {
						String portPart = uri.getPort() >= 0 ? ":" + uri.getPort() : "";
						yield uri.getScheme() + "://" + host + portPart + "/<redacted>";
					}
				} catch (Exception unused) {
				}
				yield "<redacted-url>";
			}
			case 6 -> {
				i6.g_2 match = (i6.g_2) input;
				// Group 1 is kept as the header name.
				yield ((i6.e_2) match.a()).get(1) + ": <redacted>";
			}
			case 7 -> {
				i6.g_2 match = (i6.g_2) input;
				yield ((i6.e_2) match.a()).get(1) + "\"<redacted>\"";
			}
			default -> {
				i6.g_2 match = (i6.g_2) input;
				// Groups 1 and 2 are kept before the marker.
				yield "" + ((i6.e_2) match.a()).get(1) + ((i6.e_2) match.a()).get(2) + "<redacted>";
			}
		};
	}
}
