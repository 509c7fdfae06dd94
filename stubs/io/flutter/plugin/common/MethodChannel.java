/*
 * Stand-in (stubs/) for the Flutter embedding, which no registry serves: the Flutter engine and
 * the Dart app are a host that is not rebuilt. Channels route between the native code and a Dart
 * side that an example or a test plays through BinaryMessenger. Written from this project's callers.
 */
package io.flutter.plugin.common;

/** A named channel for method calls between native and Dart. */
public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setNativeHandler(name, handler);
    }

    public void invokeMethod(String method, Object arguments, Result result) {
        messenger.invokeDart(name, method, arguments, result);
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
