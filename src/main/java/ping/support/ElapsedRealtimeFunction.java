/*
 * Wraps SystemClock.elapsedRealtime as a no-argument function. The shared instance gives arity 0,
 * owner, name and JVM signature to the base class, and invoke returns the milliseconds since boot
 * boxed as a Long.
 */
package ping.support;

import android.os.SystemClock;

import app.functional.a_2;

import e6.g_2;

public final class ElapsedRealtimeFunction extends g_2 implements a_2 {
    public static final ElapsedRealtimeFunction elapsedRealtime =
            new ElapsedRealtimeFunction(0, SystemClock.class, "elapsedRealtime", "elapsedRealtime()J", 0);

    public ElapsedRealtimeFunction(int arity, Class owner, String name, String signature, int flags) {
        super(arity, owner, name, signature, flags);
    }

    @Override
    public final Object invoke() {
        return SystemClock.elapsedRealtime();
    }
}
