/*
 * Decides whether a log line is kept: lines with the EGL_emulation or s_glBindAttribLocation tags
 * are dropped, and any other line is kept only if its epoch-seconds prefix, read by
 * LogTailer.EPOCH_PREFIX_PATTERN and scaled to milliseconds, is at or after cutoffMillis.
 */
package app.log;

import app.logcat.LogTailer;
import kotlin.jvm.functions.Function1;
import kotlin.text.MatchResult;
import kotlin.text.StringsKt;

public final class SinceTimeFilter implements Function1 {
	public final int kind;
	public final long cutoffMillis;

	public SinceTimeFilter(long cutoffMillis, int kind) {
		this.kind = kind;
		this.cutoffMillis = cutoffMillis;
	}

	@Override
	public final Object invoke(Object input) {
		return switch (kind) {
			default -> {
				String line = (String) input;
				if (StringsKt.contains(line, " EGL_emulation:", false) || StringsKt.contains(line, "s_glBindAttribLocation:", false)) {
					yield false;
				}
				MatchResult match = LogTailer.EPOCH_PREFIX_PATTERN.find(line, 0);
				String epochSecondsText = match == null
					? null
					: (String) match.getGroupValues().get(1);
				Double epochSeconds = epochSecondsText == null
					? null
					: StringsKt.toDoubleOrNull(epochSecondsText);
				// For example a prefix of 1700.5 gives 1700500 ms; the cast drops any fraction of
				// a millisecond.
				long epochMillis = epochSeconds == null
					? 0L
					: (long) (epochSeconds * 1000.0);
				// lines without a readable timestamp are dropped
				yield epochSeconds != null && epochMillis >= cutoffMillis;
			}
		};
	}
}
