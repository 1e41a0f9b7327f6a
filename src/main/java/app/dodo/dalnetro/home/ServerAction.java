/*
 * Lists four actions offered for a server: pin, settings, share as QR and delete.
 */
package app.dodo.dalnetro.home;

public enum ServerAction {
    PIN,
    SETTINGS,
    SHARE_QR,
    DELETE
}
