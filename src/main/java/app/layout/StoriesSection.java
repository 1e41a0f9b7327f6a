/*
 * The stories layout section, shared as the STORIES instance.
 */
package app.layout;

public final class StoriesSection extends Section {
    public static final StoriesSection STORIES = new StoriesSection("stories");

    public StoriesSection(String name) {
        super(name);
    }

    /**
     * Any two StoriesSection objects are equal even if built with different names, which is why
     * hashCode returns one constant for all of them.
     */
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof StoriesSection)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        return -878312280;
    }

    public final String toString() {
        return "Stories";
    }
}
