/*
 * Stand-in for Flutter's MethodChannel (see FlutterPlugin): keeps its handler and registers it
 * with the messenger under the channel's name, so the host's calls reach it.
 */
package io.flutter.plugin.common;

public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;
    private MethodCallHandler handler;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public MethodCallHandler getMethodCallHandler() {
        return handler;
    }

    public void setMethodCallHandler(final MethodCallHandler handler) {
        this.handler = handler;
        messenger.setMessageHandler(name, handler == null ? null : handler::onMethodCall);
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    /** The reply to one call; exactly one of its methods is called, once. */
    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}
