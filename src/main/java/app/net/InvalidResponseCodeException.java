/*
 * Reports a response code: the message is "Response code: " plus the code, the error code is 2004,
 * and the code is kept in responseCode.
 */
package app.net;

import java.util.Map;

import app.net.i_2;

public final class InvalidResponseCodeException extends HttpDataSourceException {
    public final int responseCode;

    public InvalidResponseCodeException(int responseCode, i_2 cause, Map map) {
        super("Response code: " + responseCode, cause, 2004);
        this.responseCode = responseCode;
    }
}
