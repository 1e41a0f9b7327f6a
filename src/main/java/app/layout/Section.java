/*
 * Base for the layout sections; each subclass passes its name to this constructor.
 */
package app.layout;

public abstract class Section {
    public final String name;

    public Section(String name) {
        this.name = name;
    }

    // The block type the layout document gives this section
    public final String getType() {
        return name;
    }
}
