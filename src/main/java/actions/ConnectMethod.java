/*
 * Enumerates the connect methods: QR, clipboard, manual entry and link.
 */
package actions;

public enum ConnectMethod { QR, CLIPBOARD, MANUAL, LINK }
