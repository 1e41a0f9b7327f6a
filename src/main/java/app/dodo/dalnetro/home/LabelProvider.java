/*
 * Declares one abstract method that subclasses implement to supply a label string.
 */
package app.dodo.dalnetro.home;

public abstract class LabelProvider {
    public abstract String getLabel();
}
