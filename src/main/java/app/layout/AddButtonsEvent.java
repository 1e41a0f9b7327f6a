/*
 * Section of type "add_buttons" that records whether the QR and paste add buttons are enabled,
 * with equality, hashing and a string form over both flags.
 */
package app.layout;

public final class AddButtonsEvent extends Section {
    public final boolean pasteEnabled;
    public final boolean qrEnabled;

    /**
     * The first argument is the QR flag and the second the paste flag.
     */
    public AddButtonsEvent(boolean qrEnabled, boolean pasteEnabled) {
        super("add_buttons");
        this.qrEnabled = qrEnabled;
        this.pasteEnabled = pasteEnabled;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AddButtonsEvent addButtonsEvent)) {
            return false;
        }
        if (qrEnabled != addButtonsEvent.qrEnabled) {
            return false;
        }
        return pasteEnabled == addButtonsEvent.pasteEnabled;
    }

    public final int hashCode() {
        // Example: qr true and paste false give 1231 * 31 + 1237 = 39398.
        return Boolean.hashCode(pasteEnabled) + (Boolean.hashCode(qrEnabled) * 31);
    }

    public final String toString() {
        return "AddButtons(qr=" + qrEnabled + ", paste=" + pasteEnabled + ")";
    }
}
