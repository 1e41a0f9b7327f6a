/*
 * Implements androidx.compose.runtime.O_2 with an a() that does nothing.
 */
package app.dodo.dalnetro.settings;

public final class EmptyRememberObserver implements androidx.compose.runtime.O_2 {
    @Override
    public final void a() {
    }
}
