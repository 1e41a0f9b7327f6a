/* Stand-in for the sing-box library (libbox, gomobile AAR, not served by any Maven repository): only the members the app calls. */
package io.nekohasekai.libbox;

/** Answer slot of one local DNS query; the last call wins. */
public class ExchangeContext {
    public String answer;
    public byte[] rawAnswer;
    public Integer error;
    public Integer errno;
    public Func cancel;

    public void success(String result) {
        answer = result;
    }

    public void rawSuccess(byte[] result) {
        rawAnswer = result;
    }

    public void errorCode(int code) {
        error = code;
    }

    public void errnoCode(int code) {
        errno = code;
    }

    public void onCancel(Func callback) {
        cancel = callback;
    }
}
