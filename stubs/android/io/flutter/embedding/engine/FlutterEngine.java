package io.flutter.embedding.engine;

import io.flutter.plugin.common.BinaryMessenger;

/**
 * Stand-in for Flutter's engine: it only holds the messenger that joins the Android and Dart sides
 * of each channel. No Dart code runs; the host plays the Dart side through the messenger.
 */
public class FlutterEngine {
    private final BinaryMessenger dartExecutor = new BinaryMessenger();

    public BinaryMessenger getDartExecutor() {
        return dartExecutor;
    }
}
