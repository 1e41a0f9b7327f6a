/*
 * Adapts six integer combiners to a single BiFunction, choosing one by the index fixed at
 * construction.
 */
package app.routing;

import app.subscription.SubscriptionIntCombiner;

import app.dodo.dalnetro.geo.GeoIntCombiner;
import app.dodo.dalnetro.geo.IntAddFunction;
import app.dodo.dalnetro.home.HomeIntCombiner;
import app.dodo.dalnetro.home.IntPlus;

import java.util.function.BiFunction;

public final class IntOperatorDispatch implements BiFunction {
    public final int index;

    public IntOperatorDispatch(int i) {
        this.index = i;
    }

    @Override // java.util.function.BiFunction
    public final Object apply(Object obj, Object obj2) {
        // Indexes 0 to 4 pick a specific combiner, and any other value, including negatives, falls
        // to IntPlus. Each result is cast to Integer, so a combiner that returns anything else
        // throws ClassCastException.
        switch (this.index) {
            case 0:
                return (Integer) RoutingIntCombiner.INSTANCE.invoke(obj, obj2);
            case 1:
                return (Integer) SubscriptionIntCombiner.INSTANCE.invoke(obj, obj2);
            case 2:
                return (Integer) IntAddFunction.INSTANCE.invoke(obj, obj2);
            case 3:
                return (Integer) GeoIntCombiner.INSTANCE.invoke(obj, obj2);
            case 4:
                return (Integer) HomeIntCombiner.INSTANCE.invoke(obj, obj2);
            default:
                return (Integer) IntPlus.INSTANCE.invoke(obj, obj2);
        }
    }
}
