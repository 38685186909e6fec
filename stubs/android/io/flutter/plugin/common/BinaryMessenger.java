package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Flutter's messenger: it joins the Android side and the Dart side of each channel by
 * the channel's name and hands calls across without encoding them. The host plays the Dart side.
 */
public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> androidSide = new HashMap<>();
    private final Map<String, MethodChannel.MethodCallHandler> dartSide = new HashMap<>();

    void setAndroidHandler(String channel, MethodChannel.MethodCallHandler handler) {
        androidSide.put(channel, handler);
    }

    /** Sets what the Dart side does with the calls that Android makes on the channel. */
    public void setDartHandler(String channel, MethodChannel.MethodCallHandler handler) {
        dartSide.put(channel, handler);
    }

    /** A call that the Dart side makes on the channel; result gets the Android side's answer. */
    public void callFromDart(String channel, MethodCall call, MethodChannel.Result result) {
        deliver(androidSide.get(channel), call, result);
    }

    void callFromAndroid(String channel, MethodCall call, MethodChannel.Result result) {
        deliver(dartSide.get(channel), call, result);
    }

    private static void deliver(MethodChannel.MethodCallHandler handler, MethodCall call, MethodChannel.Result result) {
        if (handler != null)
            handler.onMethodCall(call, result);
        else if (result != null)
            result.notImplemented();
    }
}
