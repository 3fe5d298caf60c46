/*
 * Stand-in for Flutter's BinaryMessenger (see FlutterPlugin). Flutter's carries encoded bytes
 * between Dart and the platform; this one carries decoded calls and values, and the host
 * implements it: channels register their handlers with it, and it hands calls in to them.
 */
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Registers the handler of calls on channel; null removes it. */
    void setMessageHandler(String channel, BinaryMessageHandler handler);

    /** A message from the platform to the host on channel (an event channel's events). */
    void send(String channel, Object message);

    interface BinaryMessageHandler {
        void onMessage(MethodCall call, MethodChannel.Result reply);
    }
}
