/*
 * Passes handlers and calls to the messenger by channel name, unencoded, unlike Flutter, which
 * uses a codec.
 */
package io.flutter.plugin.common;

/** Stand-in for Flutter's MethodChannel: the Android side of a named channel on the messenger. */
public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setAndroidHandler(name, handler);
    }

    public void invokeMethod(String method, Object arguments) {
        messenger.callFromAndroid(name, new MethodCall(method, arguments), null);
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
