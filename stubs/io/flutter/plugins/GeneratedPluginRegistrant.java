/*
 * Stand-in (stubs/) for the Flutter embedding, which no registry serves: the Flutter engine and
 * the Dart app are a host that is not rebuilt. Channels route between the native code and a Dart
 * side that an example or a test plays through BinaryMessenger. Written from this project's callers.
 */
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

/** The app registers no plugins of its own through this. */
public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
    }
}
