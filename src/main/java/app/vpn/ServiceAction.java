/*
 * Four action constants with no fields; only name and declaration order distinguish them.
 */
package app.vpn;

public enum ServiceAction {
    COMMAND,
    KEEP_SESSION,
    ASK_APP,
    STOP;
}
