/*
 * Gives a bootstrap failure reason an InvalidInputException type, keeping the bare reason in a
 * field while the message carries the prefix.
 */
package app.dodo.dalnetro.geo;

import app.subscription.InvalidInputException;

/**
 * Bootstrap failure whose message is the reason prefixed with
 * {@code server_bootstrap_}.
 */
public final class BootstrapException extends InvalidInputException {
    private final String reason;
    public BootstrapException(String reason) {
        super("server_bootstrap_".concat(reason));
        this.reason = reason;
    }
}
