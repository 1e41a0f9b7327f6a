/*
 * Lists the three ways to add a server: QR, manual entry and clipboard.
 */
package app.dodo.dalnetro.home;

public enum AddServerMethod {
    QR,
    MANUAL,
    CLIPBOARD
}
