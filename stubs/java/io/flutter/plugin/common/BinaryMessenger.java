package io.flutter.plugin.common;

/**
 * Stand-in for the Flutter embedding's BinaryMessenger (the Flutter engine is a host not served
 * here). Messages between the platform and Dart travel as {@link MethodCall} objects and their
 * replies through a {@link MethodChannel.Result}, not as encoded bytes.
 */
public interface BinaryMessenger {
    /** Sets (or, with null, clears) the platform's handler of messages Dart sends on the channel. */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Sends a message to Dart on the channel; the reply comes back through the callback. */
    void send(String channel, MethodCall message, MethodChannel.Result callback);
}
