// Stand-in for io.flutter.plugin.common.MethodChannel (Flutter embedding, not served by Maven Central):
// only the handler and reply types and the one member the Flutter-era handlers call.
package io.flutter.plugin.common;

public final class MethodChannel {
    private MethodCallHandler handler;

    public void setMethodCallHandler(MethodCallHandler handler) {
        this.handler = handler;
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}
