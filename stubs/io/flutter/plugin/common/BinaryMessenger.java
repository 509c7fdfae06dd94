/*
 * Stand-in (stubs/) for the Flutter embedding, which no registry serves: the Flutter engine and
 * the Dart app are a host that is not rebuilt. Channels route between the native code and a Dart
 * side that an example or a test plays through BinaryMessenger. Written from this project's callers.
 */
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Routes channel traffic between the native side (MethodChannel, EventChannel) and the Dart side
 * (dartInvoke, setDartHandler, dartListen). Everything runs on the calling thread; no codec.
 */
public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> nativeHandlers = new HashMap<>();
    private final Map<String, MethodChannel.MethodCallHandler> dartHandlers = new HashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();

    void setNativeHandler(String channel, MethodChannel.MethodCallHandler handler) {
        nativeHandlers.put(channel, handler);
    }

    void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        streamHandlers.put(channel, handler);
    }

    /** Native calls Dart: answered by the Dart handler of the channel, or notImplemented. */
    void invokeDart(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = dartHandlers.get(channel);
        MethodChannel.Result reply = result != null ? result : new MethodChannel.Result() {
            public void success(Object value) {
            }

            public void error(String code, String message, Object details) {
            }

            public void notImplemented() {
            }
        };
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        }
    }

    /** Dart calls a method on a native channel; notImplemented when native set no handler. */
    public void dartInvoke(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = nativeHandlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), result);
        }
    }

    /** Dart answers the calls native makes on this channel. */
    public void setDartHandler(String channel, MethodChannel.MethodCallHandler handler) {
        dartHandlers.put(channel, handler);
    }

    /** Dart listens to a native event channel; false when native set no stream handler. */
    public boolean dartListen(String channel, Object arguments, EventChannel.EventSink sink) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler == null) {
            return false;
        }
        handler.onListen(arguments, sink);
        return true;
    }

    /** Dart stops listening to a native event channel. */
    public void dartCancel(String channel, Object arguments) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler != null) {
            handler.onCancel(arguments);
        }
    }
}
