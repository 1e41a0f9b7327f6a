/*
 * Redacts log text and reads process info through one Function1 chosen by kind: kinds 2 and 3 take
 * a RunningAppProcessInfo, kind 4 rewrites a log line with a chain of regex replacements, and the
 * rest map one MatchResult to replacement text for kind 4's per-match callbacks.
 */
package app.log;

import android.app.ActivityManager;

import app.logcat.SecretRedactor;
import kotlin.jvm.functions.Function1;
import kotlin.text.MatchResult;
import kotlin.text.StringsKt;

import java.net.URI;

public final class LogRedactor implements Function1 {
	public final int kind;

	public LogRedactor(int kind) {
		this.kind = kind;
	}

	@Override
	public final Object invoke(Object input) {
		return switch (kind) {
			case 2 -> {
				ActivityManager.RunningAppProcessInfo process = (ActivityManager.RunningAppProcessInfo) input;
				// True only for a process under this app's uid that has a positive pid.
				yield process.uid == android.os.Process.myUid() && process.pid > 0;
			}
			case 3 -> {
				ActivityManager.RunningAppProcessInfo process = (ActivityManager.RunningAppProcessInfo) input;
				yield process.pid;
			}
			case 4 -> {
				String text = (String) input;
				// Input is cut to 4096 characters before matching, and cut again at the end
				// because the markers can make the text longer.
				String limited = StringsKt.take(text, 4096);
				// Proxy links are masked first, so the URL pass below sees only the marker and not
				// a host it would keep.
				String noProxyLinks = SecretRedactor.PROXY_URI_PATTERN.replace(limited, "<redacted-proxy-link>");
				String noUrls = SecretRedactor.URL_PATTERN.replace(noProxyLinks, new LogRedactor(5));
				String noAuth = SecretRedactor.AUTH_TOKEN_PATTERN.replace(noUrls, "<redacted-auth>");
				String noHeaders = SecretRedactor.HEADER_PATTERN.replace(noAuth, new LogRedactor(6));
				String noJsonSecrets = SecretRedactor.JSON_SECRET_PATTERN.replace(noHeaders, new LogRedactor(7));
				String noKeyValueSecrets = SecretRedactor.KEY_VALUE_SECRET_PATTERN.replace(noJsonSecrets, new LogRedactor(8));
				String noUuids = SecretRedactor.UUID_PATTERN.replace(noKeyValueSecrets, "<redacted-uuid>");
				String noEmails = SecretRedactor.EMAIL_PATTERN.replace(noUuids, "<redacted-email>");
				yield StringsKt.take(noEmails, 4096);
			}
			case 5 -> {
				MatchResult match = (MatchResult) input;
				try {
					String group = match.getValue();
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
				MatchResult match = (MatchResult) input;
				yield match.getGroupValues().get(1) + ": <redacted>";
			}
			case 7 -> {
				MatchResult match = (MatchResult) input;
				yield match.getGroupValues().get(1) + "\"<redacted>\"";
			}
			default -> {
				MatchResult match = (MatchResult) input;
				// Keeps capture groups 1 and 2 and replaces the rest of the match.
				yield "" + match.getGroupValues().get(1) + match.getGroupValues().get(2) + "<redacted>";
			}
		};
	}
}
