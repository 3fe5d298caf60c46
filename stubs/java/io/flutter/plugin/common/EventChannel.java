/*
 * Stand-in for Flutter's EventChannel (see FlutterPlugin). As in Flutter, the host opens and closes
 * the stream with the calls "listen" and "cancel" on the channel; the events go back through
 * BinaryMessenger.send: each success value as is, an error as a Map {code, message, details},
 * the end of the stream as null.
 */
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class EventChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(final StreamHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : (call, reply) -> {
            if ("listen".equals(call.method)) {
                handler.onListen(call.arguments, new EventSink() {
                    @Override
                    public void success(Object event) {
                        messenger.send(name, event);
                    }

                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        Map<String, Object> error = new HashMap<>();
                        error.put("code", errorCode);
                        error.put("message", errorMessage);
                        error.put("details", errorDetails);
                        messenger.send(name, error);
                    }

                    @Override
                    public void endOfStream() {
                        messenger.send(name, null);
                    }
                });
                reply.success(null);
            } else if ("cancel".equals(call.method)) {
                handler.onCancel(call.arguments);
                reply.success(null);
            } else {
                reply.notImplemented();
            }
        });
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
