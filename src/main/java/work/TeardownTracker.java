package work;

/**
 * Remembers the xray service record (pid, activeSince, class) whose STOP was acknowledged after
 * teardown, so that record, while Android still lists it, no longer counts as a running service.
 * Kind 4 tracks V2rayVPNService and V2rayProxyOnlyService. Written from V2rayController.
 */
public final class TeardownTracker {
    public final int kind;
    public final String vpnClassName;
    public final String proxyClassName;
    /** The proof of a STOP in flight; a new START clears it. */
    public Object pendingProof;
    public int tornDownPid;
    public long tornDownActiveSince;
    public String tornDownClassName;

    public TeardownTracker(int kind, String vpnClassName, String proxyClassName) {
        this.kind = kind;
        this.vpnClassName = vpnClassName;
        this.proxyClassName = proxyClassName;
    }

    /**
     * Accepts a successful STOP acknowledged with teardownComplete and DISCONNECTED by the very
     * record the STOP was sent to (pid and class).
     */
    public synchronized boolean acceptTeardownProof(long operationGeneration, long generation, String action,
                                                    boolean success, String finalState, boolean teardownComplete,
                                                    int recordPid, long recordActiveSince, String recordClassName,
                                                    int servicePid, String serviceClassName, long now) {
        if (operationGeneration != generation || !"STOP_SERVICE".equals(action) || !success
                || !"V2RAY_DISCONNECTED".equals(finalState) || !teardownComplete
                || recordPid <= 0 || recordPid != servicePid
                || recordClassName == null || !recordClassName.equals(serviceClassName)) {
            pendingProof = null;
            return false;
        }
        tornDownPid = recordPid;
        tornDownActiveSince = recordActiveSince;
        tornDownClassName = recordClassName;
        pendingProof = null;
        return true;
    }

    public synchronized boolean isTornDown(int pid, long activeSince, long now, String className) {
        return tornDownPid > 0 && pid == tornDownPid && activeSince == tornDownActiveSince
                && className != null && className.equals(tornDownClassName);
    }
}
