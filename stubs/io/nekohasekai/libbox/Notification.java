/* Stand-in for the sing-box library (libbox, gomobile AAR, not served by any Maven repository): only the members the app calls. */
package io.nekohasekai.libbox;

public class Notification {
    public String title;
    public String body;

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }
}
