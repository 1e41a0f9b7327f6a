/*
 * Keeps at most one receipt confirming that a stop request for the current generation was answered
 * by a running process of the expected VPN service, then lets later checks test a process identity
 * against it within a time window. confirm either stores a fresh Receipt or clears the old one.
 * matches compares pid, activeSince and service class, dropping the receipt once it is stale.
 * consume and clear discard it. Every public method is synchronized, so they never interleave on
 * the shared receipt field.
 */
package dev.cydenor.flutter_v2ray_client.v2ray;

final class XrayRestartBarrier {

    public static final class Receipt {
        final long generation;
        final int pid;
        final long activeSince;
        final String serviceClass;
        final long confirmedAtMs;

        public Receipt(
                long generation,
                int pid,
                long activeSince,
                String serviceClass,
                long confirmedAtMs
        ) {
            this.generation = generation;
            this.pid = pid;
            this.activeSince = activeSince;
            this.serviceClass = serviceClass;
            this.confirmedAtMs = confirmedAtMs;
        }
    }

    /**
     * Window in the same units as nowMonotonicMs, counted from Receipt.confirmedAtMs.
     */
    private final long ttlMs;
    private final String vpnServiceClass;
    private Receipt receipt;

    public XrayRestartBarrier(
            long ttlMs,
            String vpnServiceClass
    ) {
        this.ttlMs = ttlMs;
        this.vpnServiceClass = vpnServiceClass;
    }

    public synchronized boolean confirm(
            final long sentGeneration,
            final long currentGeneration,
            final String sentAction,
            final boolean currentState,
            final String sentState,
            final boolean ackRunning,
            final int ackPid,
            final long ackActiveSince,
            final String currentService,
            final int expectedPid,
            final String expectedService,
            final long nowMonotonicMs
    ) {
        // Any single failed check clears an earlier receipt too. For example, sentGeneration 3
        // against currentGeneration 4 returns false and leaves no receipt.
        if (sentGeneration <= 0
                || sentGeneration != currentGeneration
                || !"STOP_SERVICE".equals(sentAction)
                || !currentState
                || !"V2RAY_DISCONNECTED".equals(sentState)

                || !ackRunning
                || ackPid <= 0
                || ackActiveSince <= 0
                || expectedPid != ackPid

                || !isKnownService(currentService)
                || !currentService.equals(expectedService)
                || nowMonotonicMs <= 0) {

            receipt = null;
            return false;
        }

        // currentGeneration equals sentGeneration here, since any mismatch was rejected above.
        receipt = new Receipt(
                currentGeneration,
                ackPid,
                ackActiveSince,
                currentService,
                nowMonotonicMs
        );

        return true;
    }

    public synchronized boolean matches(
            final int pid,
            final long activeSince,
            final String serviceClass,
            final long nowMonotonicMs
    ) {
        Receipt receipt = this.receipt;

        if (receipt == null) return false;
        // An expired receipt (or one from a clock going backwards) is discarded.
        if (nowMonotonicMs < receipt.confirmedAtMs
                || nowMonotonicMs - receipt.confirmedAtMs > ttlMs) {

            // With ttlMs 5000 and confirmedAtMs 1000, a check at 6000 still passes (difference
            // equals ttl), while 6001 drops the receipt.
            this.receipt = null;
            return false;
        }

        // A successful match keeps the receipt until consume or clear removes it.
        return pid == receipt.pid
                && activeSince == receipt.activeSince
                && receipt.serviceClass.equals(serviceClass);
    }

    public synchronized void consume() {
        receipt = null;
    }

    public synchronized void clear() {
        receipt = null;
    }

    /**
     * A null serviceClass gives false here, so confirm rejects it before calling
     * currentService.equals.
     */
    private boolean isKnownService(final String serviceClass) {
        return vpnServiceClass.equals(serviceClass);
    }
}
