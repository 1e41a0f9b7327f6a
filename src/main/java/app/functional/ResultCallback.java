package app.functional;

/** Receives the outcome of a VPN surface command: true when it succeeded. */
public interface ResultCallback {
    void onResult(Boolean success);
}
