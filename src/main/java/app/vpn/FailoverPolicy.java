/*
 * Time gate for failover: tryFailover lets one attempt through when failover is enabled, none is
 * active and the clock has reached nextAllowedMillis, then arms a 10-second hold-off.
 * extendBackoff pushes lastCheckMillis later. All times come from the clock field.
 */
package app.vpn;

import functions.Clock;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class FailoverPolicy {
    public int failCount;
    public final Clock clock;
    public boolean failoverActive;
    public long nextAllowedMillis;
    public long lastCheckMillis;

    public boolean wasNotified;

    public FailoverPolicy() {
        this.clock = WallClockSupplier.INSTANCE;
    }

    /**
     * Sets lastCheckMillis to now plus i seconds but never earlier than its current value; with
     * now=50000 and i=5 it becomes 55000 unless already later. The long literal keeps i*1000 from
     * overflowing int.
     */
    public final void extendBackoff(int i) {
        this.lastCheckMillis = Math.max(this.lastCheckMillis, (i * 1000L) + ((Number) this.clock.call()).longValue());
    }

    public final FailoverStatus tryFailover(boolean isFailoverEnabled, FailoverStatus mode) {
        if (!isFailoverEnabled || this.failoverActive) {
            return null;
        }
        if (((Number) this.clock.call()).longValue() < this.nextAllowedMillis) {
            return null;
        }
        // While failoverActive stays true, every later call returns null at the first check.
        this.failoverActive = true;
        this.nextAllowedMillis = ((Number) this.clock.call()).longValue() + 10000L;
        return mode;
    }

    /** Connectivity probe endpoints. */
    public static final List probeUrls = CollectionsKt.listOf(new String[]{"https://cp.cloudflare.com/generate_204", "https://connectivitycheck.gstatic.com/generate_204", "https://www.apple.com/library/test/success.html"});
}
