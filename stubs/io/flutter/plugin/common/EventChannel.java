/*
 * Stand-in (stubs/) for the Flutter embedding, which no registry serves: the Flutter engine and
 * the Dart app are a host that is not rebuilt. Channels route between the native code and a Dart
 * side that an example or a test plays through BinaryMessenger. Written from this project's callers.
 */
package io.flutter.plugin.common;

/** A named channel for events from native to a Dart listener. */
public class EventChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        messenger.setStreamHandler(name, handler);
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    public interface EventSink {
        void success(Object event);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void endOfStream();
    }
}
