/*
 * Checked exception that only carries an array of arguments, stored exactly as passed.
 */
package app.vpn;

public final class ArgsException extends Exception {
    public final Object[] args;

    public ArgsException(Object... args) {
        this.args = args;
    }
}
