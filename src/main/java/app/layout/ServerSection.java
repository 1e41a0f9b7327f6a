/*
 * The server layout section, always named "server", with a flag for showing a change button.
 */
package app.layout;

public final class ServerSection extends Section {
    public final boolean changeButton;

    public ServerSection(boolean changeButton) {
        super("server");
        this.changeButton = changeButton;
    }

    /**
     * Only changeButton decides equality, because the name is fixed to "server". Two ServerSection
     * objects with the same flag are equal, and hashCode follows that single field.
     */
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ServerSection)) {
            return false;
        }
        ServerSection that = (ServerSection) other;
        return this.changeButton == that.changeButton;
    }

    public final int hashCode() {
        return Boolean.hashCode(this.changeButton);
    }

    public final String toString() {
        return "Server(changeButton=" + this.changeButton + ")";
    }
}
