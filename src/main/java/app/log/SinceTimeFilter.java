package app.log;

import app.logcat.LogTailer;
import app.functional.l_2;
import i6.q_2;

public final class SinceTimeFilter implements l_2 {
	public final int kind;
	public final long cutoffMillis;

	public SinceTimeFilter(long cutoffMillis, int kind) {
		this.kind = kind;
		this.cutoffMillis = cutoffMillis;
	}

	@Override
	public final Object a(Object input) {
		return switch (kind) {
			case 0 -> {
				a0.b_2 store = (a0.b_2) input;
				// Stores the cutoff for later filtering.
				store.e(RecentKeys.TIMESTAMP_KEY, cutoffMillis);
				yield null;
			}
			default -> {
				String line = (String) input;
				// Emulator GL noise lines are always dropped.
				if (i6.j_2.w(line, " EGL_emulation:", false) || i6.j_2.w(line, "s_glBindAttribLocation:", false)) {
					yield false;
				}
				i6.g_2 match = i6.h.a(LogTailer.EPOCH_PREFIX_PATTERN, line);
				String epochSecondsText = match == null
					? null
					: (String) ((i6.e_2) match.a()).get(1);
				Double epochSeconds = epochSecondsText == null
					? null
					: q_2.n(epochSecondsText);
				// Seconds to millis, e.g. "12.5" gives 12500. A line at exactly the cutoff is
				// kept.
				long epochMillis = epochSeconds == null
					? 0L
					: (long) (epochSeconds * 1000.0);
				// lines without a readable timestamp are dropped
				yield epochSeconds != null && epochMillis >= cutoffMillis;
			}
		};
	}
}
