/*
 * Time gate for failover: decide lets one attempt through when failover is enabled, none is
 * active and the clock has reached nextAllowedMillis, then arms a 10-second hold-off.
 * extendBackoff pushes cooldownUntil later. All times come from the clock field.
 */
package app.vpn;

import kotlin.jvm.functions.Function0;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class FailoverPolicy {
    public int attempts;
    public final Function0<Long> clock;
    public boolean failoverPending;
    public long nextAllowedMillis;
    public long cooldownUntil;

    public boolean wasConnected;

    public FailoverPolicy() {
        this.clock = CurrentTimeMillisRef.INSTANCE;
    }

    /**
     * Sets cooldownUntil to now plus i seconds but never earlier than its current value; with
     * now=50000 and i=5 it becomes 55000 unless already later. The long literal keeps i*1000 from
     * overflowing int.
     */
    public final void extendBackoff(int i) {
        this.cooldownUntil = Math.max(this.cooldownUntil, (i * 1000L) + ((Number) this.clock.invoke()).longValue());
    }

    public final FailoverStatus decide(boolean isFailoverEnabled, FailoverStatus mode) {
        if (!isFailoverEnabled || this.failoverPending) {
            return null;
        }
        if (((Number) this.clock.invoke()).longValue() < this.nextAllowedMillis) {
            return null;
        }
        // While failoverPending stays true, every later call returns null at the first check.
        this.failoverPending = true;
        this.nextAllowedMillis = ((Number) this.clock.invoke()).longValue() + 10000L;
        return mode;
    }

    /** Connectivity probe endpoints. */
    public static final List probeUrls = CollectionsKt.listOf(new String[]{"https://cp.cloudflare.com/generate_204", "https://connectivitycheck.gstatic.com/generate_204", "https://www.apple.com/library/test/success.html"});
}
