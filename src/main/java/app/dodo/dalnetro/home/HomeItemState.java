/*
 * Abstract contract exposing a text label and an integer count.
 */
package app.dodo.dalnetro.home;

public abstract class HomeItemState {
    public abstract String getLabel();
    public abstract int getCount();
}
