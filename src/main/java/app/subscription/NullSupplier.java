/*
 * Stateless singleton whose a() always returns null.
 */
package app.subscription;

public final class NullSupplier implements c3.a_2 {
    public static final NullSupplier INSTANCE = new NullSupplier();

    @Override
    public final Object a() {
        return null;
    }
}
