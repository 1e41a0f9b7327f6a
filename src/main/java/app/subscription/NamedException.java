/*
 * Unchecked exception that carries only a name string, with no message or cause set.
 */
package app.subscription;

public final class NamedException
        extends RuntimeException {
    private final String name;

    public NamedException(String name) {
        this.name = name;
    }

    public final String getName() {
        return this.name;
    }
}
