/*
 * Stand-in (stubs/) for the Flutter embedding, which no registry serves: the Flutter engine and
 * the Dart app are a host that is not rebuilt. Channels route between the native code and a Dart
 * side that an example or a test plays through BinaryMessenger. Written from this project's callers.
 */
package io.flutter.plugin.common;

import java.util.Map;

/** A method name with its arguments. */
public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The value under key when the arguments are a map, else null. */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        if (arguments instanceof Map) {
            return (T) ((Map<?, ?>) arguments).get(key);
        }
        return null;
    }
}
