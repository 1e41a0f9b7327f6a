/*
 * LocalizedError case wrapping a Rule that localize hands to BlockRules for its text.
 */
package app.subscription;

import app.layout.Rule;

public final class ResourceError extends LocalizedError {
    public final Rule cause;

    public ResourceError(Rule rule) {
        this.cause = rule;
    }
}
