/*
 * The servers layout section, always named "servers", with a flag for showing when it was updated.
 */
package app.layout;

public final class ServersSection extends Section {
    public final boolean showUpdated;

    public ServersSection(boolean showUpdated) {
        super("servers");
        this.showUpdated = showUpdated;
    }

    /**
     * Only showUpdated decides equality, because the name is fixed to "servers". Two
     * ServersSection objects with the same flag are equal, and hashCode follows that single field.
     */
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ServersSection)) {
            return false;
        }
        ServersSection that = (ServersSection) other;
        return this.showUpdated == that.showUpdated;
    }

    public final int hashCode() {
        return Boolean.hashCode(this.showUpdated);
    }

    public final String toString() {
        return "Servers(showUpdated=" + this.showUpdated + ")";
    }
}
