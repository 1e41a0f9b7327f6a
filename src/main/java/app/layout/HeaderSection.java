/*
 * The header layout section, always named "header", with a flag for whether the name is shown.
 */
package app.layout;

public final class HeaderSection extends Section {
    public final boolean showName;

    public HeaderSection(boolean showName) {
        super("header");
        this.showName = showName;
    }

    /**
     * Compares only showName, because the inherited name is always "header" here; hashCode uses
     * the same single field.
     */
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof HeaderSection)) {
            return false;
        }
        HeaderSection that = (HeaderSection) other;
        return this.showName == that.showName;
    }

    public final int hashCode() {
        return Boolean.hashCode(this.showName);
    }

    public final String toString() {
        return "Header(showName=" + this.showName + ")";
    }
}
