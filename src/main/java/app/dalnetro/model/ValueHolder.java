/*
 * Mutable box; get returns whatever value currently holds.
 */
package app.dalnetro.model;

public final class ValueHolder implements app.inject.EventSink {
    public Object value;

    public ValueHolder(Object value) {
        this.value = value;
    }

    @Override
    public Object get() {
        return this.value;
    }
}
