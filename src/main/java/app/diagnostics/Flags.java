/*
 * Two mutable booleans; the no-argument constructor sets both to false.
 */
package app.diagnostics;

public final class Flags {
    public boolean primary;
    public boolean secondary;

    public Flags(boolean z, boolean z2) {
        this.primary = z;
        this.secondary = z2;
    }

    public Flags() {
        this(false, false);
    }
}
