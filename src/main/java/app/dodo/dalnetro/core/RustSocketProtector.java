/*
 * Callback handed to native code to protect socket descriptors.
 */
package app.dodo.dalnetro.core;

public interface RustSocketProtector {
    /** Returns true when the socket descriptor was protected. */
    boolean protect(int fd);
}
