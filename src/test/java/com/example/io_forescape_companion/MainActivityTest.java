/*
 * Tests the app's activity under Robolectric. Each test launches the manifest's launcher activity
 * and attaches chips, then checks permission requests, the lights a chip records, the answers on
 * the light method channel, or the scans sent to the Dart end of the barcode channel. settle waits
 * for work the activity handed to its USB executor, while idling the main looper delivers
 * broadcasts and drives the delayed scan. Tests that use the activity call launch first, since
 * messenger, type and press rely on the activity it builds and the handler it registers.
 */
package com.example.io_forescape_companion;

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
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Each call the activity makes on the barcode channel is appended here, in order, as "method
     * arguments".
     */
    private final List<Object> scans = new ArrayList<>();

    /** Launches the manifest's launcher activity, as Android does. */
    private void launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        // The launch fails here if the manifest's launcher entry names any class but MainActivity.
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        activity = controller.get();
        messenger().setDartHandler("io.forescape.io_forescape_companion/flutter_barcode_scan",
                (call, result) -> scans.add(call.method + " " + call.arguments));
    }

    private BinaryMessenger messenger() {
        return activity.getFlutterEngine().getDartExecutor();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the app's USB thread has done all that it was handed. */
    static void settle(MainActivity activity) throws Exception {
        // mUsbExecutor is private, so it is reached by reflection. Waiting, for up to 30 seconds,
        // on an empty task submitted after the others returns once the executor has reached that
        // task.
        Field executor = MainActivity.class.getDeclaredField("mUsbExecutor");
        executor.setAccessible(true);
        ((ExecutorService) executor.get(activity)).submit(() -> { }).get(30, TimeUnit.SECONDS);
    }

    /** The running app opens and blinks an Elo chip attached with permission. */
    private Mcp2210Chip attachWhileRunning() throws Exception {
        launch();
        // The chip is attached after launch, with permission already granted, so the running app
        // has to notice the attach. idle runs the main thread's broadcasts, and settle waits for
        // the work they hand to the USB thread.
        Mcp2210Chip chip = Mcp2210Chip.attach("E1", "Elo Touch", "LED", true);
        idle();
        settle(activity);
        return chip;
    }

    /** What the app answers on the light channel, once the lights are set: the success value, or "not implemented". */
    private Object callLight(String method, Object arguments) throws Exception {
        // A one-element array lets the anonymous Result store the answer, since a local it
        // captures must be effectively final; an error is stored as its code.
        Object[] answer = new Object[1];
        messenger().callFromDart("io.forescape.io_forescape_companion/light", new MethodCall(method, arguments), new MethodChannel.Result() {
            public void success(Object result) {
                answer[0] = result;
            }

            public void error(String errorCode, String errorMessage, Object errorDetails) {
                answer[0] = errorCode;
            }

            public void notImplemented() {
                answer[0] = "not implemented";
            }
        });
        // settle runs before the answer is read, so any light change the call handed to the USB
        // thread is already done when the caller checks the chip.
        settle(activity);
        return answer[0];
    }

    private void type(String text) {
        for (KeyEvent event : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray()))
            activity.dispatchKeyEvent(event);
    }

    private void press(int keyCode) {
        // Down and up share one timestamp, as in a single quick press.
        long now = SystemClock.uptimeMillis();
        activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0));
        activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, keyCode, 0));
    }

    private void waitForScan() {
        // 1500 ms of main-looper time lets the app's pending scan go out; before that,
        // aScannerBurstReachesFlutterAsOneScanWithoutTheEnter finds nothing sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    }

    @Test
    public void launchAsksPermissionForNamedEloDevicesAndServesTheLightChannel() throws Exception {
        Mcp2210Chip elo = Mcp2210Chip.attach("E1", "Elo Touch", "LED", false);
        Mcp2210Chip other = Mcp2210Chip.attach("M1", "Microchip", "LED", false);
        Mcp2210Chip unnamed = Mcp2210Chip.attach("E2", "Elo Touch", null, false);
        launch();
        // Only E1 has both the first manufacturer string and a product name. M1, with another
        // manufacturer, and E2, with a null product name, get no request.
        assertEquals(Arrays.asList(1, 0, 0), Arrays.asList(elo.permissionRequests, other.permissionRequests, unnamed.permissionRequests));
        // switch_off answers true even though no chip has been opened yet.
        assertEquals(true, callLight("switch_off", null));
    }

    @Test
    public void grantingPermissionOpensTheChipAndBlinksRedBlueGreen() throws Exception {
        Mcp2210Chip chip = Mcp2210Chip.attach("E1", "Elo Touch", "LED", false);
        launch();
        chip.answerPermission(true);
        long start = System.nanoTime();
        idle();
        // The permission answer must be handled within 1500 ms of wall time, so the blink cannot
        // run on the main thread.
        assertTrue("the blink leaves the main thread free", System.nanoTime() - start < TimeUnit.MILLISECONDS.toNanos(1500));
        settle(activity);
        // The expected outputs are red 0x1, off, blue 0x100, off, green 0x80, off, matching the
        // colour-to-output table in switchOnLightsOnlyTheColourAsked.
        assertEquals(Arrays.asList(0x1, 0, 0x100, 0, 0x80, 0), chip.lightsSeen);
    }

    @Test
    public void aDenialIsNotAskedAgainAndAnAttachAsksAgainOnlyEloDevicesLackingPermission() throws Exception {
        Mcp2210Chip denied = Mcp2210Chip.attach("E1", "Elo Touch", "LED", false);
        Mcp2210Chip other = Mcp2210Chip.attach("M1", "Microchip", "LED", false);
        launch();
        denied.answerPermission(false);
        idle();
        assertEquals(Arrays.asList(1, 0), Arrays.asList(denied.permissionRequests, other.permissionRequests));
        assertTrue(denied.lightsSeen.isEmpty());
        // The app asks E1 again; the library, opening every chip, asks E1 and M1.
        Mcp2210Chip granted = Mcp2210Chip.attach("E2", "Elo Touch", "LED", true);
        idle();
        settle(activity);
        // The three counts give E1 two more requests, 3 in all; E2 none, as it already has
        // permission; and M1 its first.
        assertEquals(Arrays.asList(3, 0, 1), Arrays.asList(denied.permissionRequests, granted.permissionRequests, other.permissionRequests));
    }

    @Test
    public void switchOnLightsOnlyTheColourAsked() throws Exception {
        Mcp2210Chip chip = attachWhileRunning();
        String[] colours = {"red", "blue", "green", "purple", null};
        // An unknown colour and a missing one both leave every output at 0, yet switch_on still
        // answers true.
        int[] outputs = {0x1, 0x100, 0x80, 0, 0};
        for (int i = 0; i < colours.length; i++) {
            assertEquals(true, callLight("switch_on", Collections.singletonMap("color", colours[i])));
            assertEquals(colours[i], outputs[i], chip.gpioOutput());
        }
    }

    @Test
    public void switchOffTurnsAllOffAndOtherMethodsAreNotImplemented() throws Exception {
        Mcp2210Chip chip = attachWhileRunning();
        callLight("switch_on", Collections.singletonMap("color", "blue"));
        assertEquals(true, callLight("switch_off", null));
        assertEquals(0, chip.gpioOutput());
        // blink gets "not implemented" on the channel; only switch_on and switch_off answer here.
        assertEquals("not implemented", callLight("blink", null));
    }

    @Test
    public void aScannerBurstReachesFlutterAsOneScanWithoutTheEnter() {
        launch();
        type("AB-1");
        press(KeyEvent.KEYCODE_ENTER);
        // Enter sends nothing at once; the scan goes out after the wait and leaves the Enter out.
        assertTrue(scans.isEmpty());
        waitForScan();
        assertEquals(Collections.singletonList("scan_result AB-1"), scans);
    }

    @Test
    public void keysOutsideTheScannersSetGoOnToTheViews() {
        launch();
        type("A");
        // BACK is outside the scanner's key set, so it reaches the activity and finishes it; '#'
        // is dropped, and the scan still joins "A" and "1" across the BACK.
        press(KeyEvent.KEYCODE_BACK);
        type("#1");
        assertTrue(activity.isFinishing());
        waitForScan();
        assertEquals(Collections.singletonList("scan_result A1"), scans);
    }

    @Test
    public void aBurstWithoutScannerKeysSendsNothing() {
        launch();
        // A burst made only of keys outside the scanner's set sends no scan at all, not even an
        // empty one.
        press(KeyEvent.KEYCODE_SPACE);
        waitForScan();
        assertTrue(scans.isEmpty());
    }

    @Test
    public void closingUnregistersTheUsbReceiver() {
        launch();
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
        // Taking the activity through pause, stop and destroy must leave no receiver registered on
        // the application.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
    }
}
