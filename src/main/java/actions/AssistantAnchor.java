/*
 * Value type pairing an AnchorEdge with a fraction along it, compared and hashed by both fields.
 */
package actions;

/** Where the panel docks: an edge plus a position along it. */
public final class AssistantAnchor {
    public final AnchorEdge edge;
    /** Position along the anchored edge, as a fraction. */
    public final float fraction;

    public AssistantAnchor(AnchorEdge edge, float fraction) {
        this.edge = edge;
        this.fraction = fraction;
    }

    /**
     * Docks at the right edge, 0.86 of the way along it.
     */
    public static final AssistantAnchor DEFAULT =
        new AssistantAnchor(AnchorEdge.RIGHT, 0.86f);

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AssistantAnchor)) return false;
        AssistantAnchor that = (AssistantAnchor) o;
        // Float.compare makes NaN equal to NaN and 0.0 unequal to -0.0, matching Float.hashCode
        // below so equal anchors always hash alike.
        return edge == that.edge &&
            Float.compare(fraction, that.fraction) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * edge.hashCode() + Float.hashCode(fraction);
    }

    @Override
    public String toString() {
        return "AssistantAnchor(edge=" + edge + ", fraction=" + fraction + ')';
    }
}
