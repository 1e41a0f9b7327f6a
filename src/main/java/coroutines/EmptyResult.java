/*
 * Holds a mutable current GeoDataParser and a fixed EMPTY one built from three nulls.
 */
package coroutines;

public abstract class EmptyResult {
    public static GeoDataParser current;
    public static final GeoDataParser EMPTY = new GeoDataParser(null, null, null);
}
