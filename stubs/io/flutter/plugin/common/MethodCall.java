// Stand-in for io.flutter.plugin.common.MethodCall (Flutter embedding, not served by Maven Central):
// a method name and its arguments, as the Flutter-era method-channel handlers read them.
package io.flutter.plugin.common;

public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }
}
