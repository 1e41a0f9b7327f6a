/*
 * Invalid-input exception built either from a fixed message chosen by an int or from a caller's
 * message.
 */
package app.layout;

import app.subscription.InvalidInputException;

public final class XrayRuntimeException extends InvalidInputException {
    public XrayRuntimeException(int i) {
        // Only 3 selects the invalid-profile message; any other value gives the missing-runtime
        // message.
        super(i == 3 ? "Invalid or unsupported Xray profile." : "Missing retained Xray runtime", 0);
    }

    public XrayRuntimeException(String str) {
        super(str, 0);
    }

    /**
     * The int argument is ignored; the superclass always receives 0.
     */
    public XrayRuntimeException(String str, int i) {
        super(str, 0);
    }
}
