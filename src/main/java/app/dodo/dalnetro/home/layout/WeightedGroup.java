package app.dodo.dalnetro.home.layout;

import java.util.List;

/** A weight paired with a list of items. */
public final class WeightedGroup {
    public final float weight;
    public final List items;

    public WeightedGroup(float weight, List items) {
        this.weight = weight;
        this.items = items;
    }
}
