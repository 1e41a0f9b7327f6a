/* Stand-in for the sing-box library (libbox, gomobile AAR, not served by any Maven repository): only the members the app calls. */
package io.nekohasekai.libbox;

public class SetupOptions {
    public String basePath;
    public String workingPath;
    public String tempPath;
    public boolean fixAndroidStack;

    public void setBasePath(String value) {
        basePath = value;
    }

    public void setWorkingPath(String value) {
        workingPath = value;
    }

    public void setTempPath(String value) {
        tempPath = value;
    }

    public void setFixAndroidStack(boolean value) {
        fixAndroidStack = value;
    }
}
