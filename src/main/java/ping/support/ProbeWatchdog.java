/*
 * Holds a pending error with a deadline and a next check time. The error field is either a Long
 * token matched by isErrorFor or a Throwable gathered by recordError, and -9223372036854775807
 * marks a time as unset.
 */
package ping.support;

import android.os.SystemClock;

import java.io.Serializable;

import y0.E_2;

public final class ProbeWatchdog {
    public Serializable error;
    public long deadline;
    public long nextCheck;

    public ProbeWatchdog() {
        this.deadline = -9223372036854775807L;
        this.nextCheck = -9223372036854775807L;
    }

    public ProbeWatchdog(int i) {
    }

    public final synchronized boolean isDue(long token) {
        if (token > 0) {
            if (token == this.nextCheck && this.error == null) {
                return true;
            }
        }
        return false;
    }

    public final synchronized boolean isErrorFor(long token) {
        if (token > 0) {
            Serializable serializable = this.error;
            if (serializable instanceof Long) {
                if (((Long) serializable).longValue() == token) {
                    return true;
                }
            }
        }
        return false;
    }

    // Keeps the first exception and rethrows it, with later ones suppressed, once the deadline has passed.
    public final void recordError(Exception exception) {
        try {
            long now = SystemClock.elapsedRealtime();
            if (this.error == null) {
                this.error = exception;
            }
            // The deadline starts 200 ms after the first call made while E_2.c0 is zero or below.
            // While E_2.c0 stays positive, no deadline is set and nothing is thrown; only
            // nextCheck moves.
            if (this.deadline == -9223372036854775807L && E_2.c0.get() <= 0) {
                this.deadline = now + 200;
            }
            // Example: a first call at 1000 ms sets the deadline to 1200 and nextCheck to 1050. A
            // call at 1250 then throws the first exception with the new one suppressed, and resets
            // all three fields.
            if (this.deadline != -9223372036854775807L && now >= this.deadline) {
                Throwable first = (Throwable) this.error;
                if (first != exception) {
                    first.addSuppressed(exception);
                }
                Throwable pending = (Throwable) this.error;
                this.error = null;
                this.deadline = -9223372036854775807L;
                this.nextCheck = -9223372036854775807L;
                throw pending;
            }
            this.nextCheck = now + 50;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
