/*
 * Two mutable booleans; the no-argument constructor sets both to false.
 */
package app.diagnostics;

public final class Flags {
    public boolean primary;
    public boolean secondary;

    public Flags(boolean primary, boolean secondary) {
        this.primary = primary;
        this.secondary = secondary;
    }

    public Flags() {
        this(false, false);
    }
}
