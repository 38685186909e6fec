/*
 * Runs the whole app once under Robolectric and prints what happens instead of asserting. Two
 * chips are attached without permission, the manifest's launcher activity is started, and each
 * chip's permission is granted in turn. Three light-channel calls then arrive as if from Dart, and
 * a typed burst ending in Enter is dispatched. After each step, settle drains the main looper and
 * then the app's USB executor, and printLights prints and clears each chip's recorded outputs.
 * first and second are static so the helpers can read them; start sets them before any helper
 * runs.
 */
package com.example.io_forescape_companion;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import com.jalmetro.stubs.Mcp2210Chip;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Collections;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: two stand-in chips, the app launched as Android launches it, the user granting
 * permission, the Dart side calling the light channel and a scanner typing a barcode.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private static final String LIGHT_CHANNEL = "io.forescape.io_forescape_companion/light";
    private static final String BARCODE_CHANNEL = "io.forescape.io_forescape_companion/flutter_barcode_scan";

    private static Mcp2210Chip first;
    private static Mcp2210Chip second;

    private static void print(String line) {
        System.out.println(line);
    }

    /**
     * Clearing lightsSeen after printing makes each printed list cover only the step named;
     * without it, a later line would repeat outputs from earlier steps.
     */
    private static void printLights(String step) {
        print(step + " -> lights of E001: " + first.gpioOutput() + " (seen " + first.lightsSeen + "), E002: "
                + second.gpioOutput() + " (seen " + second.lightsSeen + ")");
        first.lightsSeen.clear();
        second.lightsSeen.clear();
    }

    /** Runs the main thread's broadcasts, then waits for the app's USB thread to do what they handed it. */
    private static void settle(MainActivity activity) throws Exception {
        // The main looper goes first because broadcasts such as a permission answer are delivered
        // there and may hand work to the USB thread, which MainActivityTest.settle then waits for.
        shadowOf(Looper.getMainLooper()).idle();
        MainActivityTest.settle(activity);
    }

    private static void callFromDart(MainActivity activity, BinaryMessenger messenger, MethodCall call) throws Exception {
        // Each Result callback prints whichever answer comes back; settle runs only after the
        // call, so the lights printed next include any change the call handed to the USB thread.
        messenger.callFromDart(LIGHT_CHANNEL, call, new MethodChannel.Result() {
            public void success(Object result) {
                print(call.method + " " + call.arguments + " answered " + result);
            }

            public void error(String errorCode, String errorMessage, Object errorDetails) {
                print(call.method + " answered error " + errorCode);
            }

            public void notImplemented() {
                print(call.method + " answered not implemented");
            }
        });
        settle(activity);
        printLights(call.method);
    }

    @Test
    public void start() throws Exception {
        first = Mcp2210Chip.attach("E001", "Elo Touch Solutions", "Elo LED controller", false);
        second = Mcp2210Chip.attach("E002", "Elo Touch Solutions", "Elo LED controller", false);

        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The activity class is taken from the launch intent rather than named, so the cast below
        // fails if the manifest's launcher entry is not MainActivity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        MainActivity activity = (MainActivity) Robolectric.buildActivity(launcher, launch).setup().get();
        print("launched " + launcher.getSimpleName() + "; permission requests for E001: " + first.permissionRequests
                + ", E002: " + second.permissionRequests);

        // Granting one chip at a time, with a settle after each, shows what each grant alone
        // produced on both chips.
        first.answerPermission(true);
        settle(activity);
        printLights("E001 granted");
        second.answerPermission(true);
        settle(activity);
        printLights("E002 granted");

        BinaryMessenger messenger = activity.getFlutterEngine().getDartExecutor();
        callFromDart(activity, messenger, new MethodCall("switch_on", Collections.singletonMap("color", "green")));
        callFromDart(activity, messenger, new MethodCall("switch_off", null));
        callFromDart(activity, messenger, new MethodCall("blink", null));

        // This handler stands on the Dart end of the barcode channel and prints each call the app
        // sends there.
        messenger.setDartHandler(BARCODE_CHANNEL, (call, result) -> print("Dart side got " + call.method + " " + call.arguments));
        // The virtual keyboard map turns the text into the key down and up events a keyboard would
        // send.
        KeyCharacterMap keys = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);
        for (KeyEvent event : keys.getEvents("AB-1".toCharArray()))
            activity.dispatchKeyEvent(event);
        long now = SystemClock.uptimeMillis();
        activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, 0));
        activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER, 0));
        print("scanner typed AB-1 and Enter; waiting 1500 ms");
        // The scan is sent only once main-looper time moves on; MainActivityTest expects it after
        // a 1500 ms wait and without the Enter.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    }
}
