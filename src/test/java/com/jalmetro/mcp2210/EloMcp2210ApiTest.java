/*
 * These tests drive EloMcp2210Api under Robolectric against Mcp2210Chip stubs, checking results
 * both through the API's getters and through the state the stub records, such as gpioOutput and
 * lightsSeen. Before each test, one chip "S1" is attached with permission already granted and
 * opened. The first test adds a second chip that must wait for permission. The flash test uses
 * real sleeps, so its counts depend on timing.
 */
package com.jalmetro.mcp2210;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalmetro.mcp2210.EloMcp2210Api.LightColor;
import com.jalmetro.stubs.Mcp2210Chip;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EloMcp2210ApiTest {
    private Mcp2210Chip chip;
    private EloMcp2210Api api;

    @Before
    public void openOneChip() {
        // With the last argument true, S1 is usable at once; the first test passes false for S2 to
        // get the permission path.
        chip = Mcp2210Chip.attach("S1", "Elo Touch", "LED", true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The receiver does nothing; permission is answered through the stub instead.
        api = new EloMcp2210Api(activity, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            }
        });
        // S1 is opened before every test, so later openAllMcp2210 calls count it too.
        api.openAllMcp2210();
    }

    /**
     * Builds a 64-byte zeroed report with the command in byte 0; the absolute put leaves position
     * 0.
     */
    private static ByteBuffer report(int command) {
        return ByteBuffer.allocate(64).put(0, (byte) command);
    }

    @Test
    public void opensChipsAndAnswersNotReadyUntilPermissionIsGranted() throws Exception {
        Mcp2210Chip waiting = Mcp2210Chip.attach("S2", "Elo Touch", "LED", false);
        assertEquals(2, api.openAllMcp2210());
        assertEquals(2, api.getDeviceCount());
        assertEquals(new HashSet<>(Arrays.asList("S1", "S2")), api.getMcp2210Map().keySet());
        assertTrue(api.isMcp2210(waiting.device));
        assertEquals(1, waiting.permissionRequests);
        // S2 is counted and mapped but not ready, so every call refuses and doTransaction returns
        // null.
        assertEquals(api.RET_NOT_READY, api.getSpiMode("S2", 0));
        assertEquals(api.RET_NOT_READY, api.setLight("S2", 0, LightColor.RED, true));
        assertNull(api.doTransaction("S2", report(0x20)));

        // After the grant, S2 only answers once openAllMcp2210 runs again.
        waiting.answerPermission(true);
        api.openAllMcp2210();
        assertEquals(0, api.getSpiMode("S2", 0));
    }

    @Test
    public void gpioSettingsReadBackWhatWasSetForEachIndex() {
        // Nine designations, one per GPIO pin, the last being 2.
        ByteBuffer designations = ByteBuffer.wrap(new byte[] {1, 1, 0, 0, 0, 0, 0, 0, 2});
        assertEquals(api.RET_SUCCESS, api.setGpioConfig("S1", 1, designations, 0x0181, 0x0006));
        ByteBuffer read = ByteBuffer.allocate(9);
        assertEquals(api.RET_SUCCESS, api.getGpioPinDesignations("S1", 1, read));
        assertArrayEquals(designations.array(), read.array());
        assertEquals(0x0181, api.getGpioPinOutput("S1", 1));
        assertEquals(0x0006, api.getGpioPinDirection("S1", 1));
        // Index 0 still reads 0, so settings written for index 1 stay separate.
        assertEquals(0, api.getGpioPinOutput("S1", 0));
        // Command 0x61 with 0x20 returns the index 1 values: byte 12 holds the ninth designation
        // (2), with output and direction as little-endian shorts at 13 and 15.
        ByteBuffer powerUp = api.doTransaction("S1", report(0x61).put(1, (byte) 0x20)).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(Arrays.asList(2, 0x0181, 0x0006), Arrays.asList((int) powerUp.get(12), (int) powerUp.getShort(13), (int) powerUp.getShort(15)));
    }

    @Test
    public void spiSettingsChangeOnlyTheFieldsNamed() {
        assertEquals(api.RET_SUCCESS, api.setSpiMode("S1", 0, 3));
        assertEquals(api.RET_SUCCESS, api.setSpiCsValues("S1", 0, 0x1FE, 0x001));
        assertEquals(3, api.getSpiMode("S1", 0));
        assertEquals(0x1FE, api.getSpiCsIdleValue("S1", 0));
        assertEquals(0x001, api.getSpiCsActiveValue("S1", 0));
        ByteBuffer spi = api.doTransaction("S1", report(0x41)).order(ByteOrder.LITTLE_ENDIAN);
        // The bit rate keeps 12000000 while the idle value and mode change.
        assertEquals(Arrays.asList(12000000, 0x1FE, 3), Arrays.asList(spi.getInt(4), (int) spi.getShort(8), (int) spi.get(20)));
        // Index 1 keeps its idle value 0x1FF.
        assertEquals(0x1FF, api.getSpiCsIdleValue("S1", 1));
    }

    @Test
    public void setLightKeepsTheOtherColours() {
        api.setLight("S1", 0, LightColor.RED, true);
        api.setLight("S1", 0, LightColor.GREEN, true);
        // RED plus GREEN gives 0x81, and RED off leaves 0x80, so GREEN is bit 7 and RED is bit 0.
        assertEquals(0x81, chip.gpioOutput());
        api.setLight("S1", 0, LightColor.RED, false);
        assertEquals(0x80, chip.gpioOutput());
        assertTrue(api.getLight("S1", 0, LightColor.GREEN));
        assertFalse(api.getLight("S1", 0, LightColor.RED));
    }

    @Test
    public void flashingAlternatesAndStopLeavesThePinAsAsked() throws Exception {
        api.setLight("S1", 0, LightColor.GREEN, true);
        // Pin 8 toggles every 20 ms, so 200 ms should record at least five writes.
        api.startFlash("S1", 8, 20);
        Thread.sleep(200);
        api.stopFlash("S1", 8, false);
        List<Integer> seen = chip.lightsSeen;
        assertTrue(seen.toString(), seen.size() >= 5);
        // After the first entry, writes alternate between 0x180 (pin 8 high with green) and 0x80,
        // keeping green on.
        for (int i = 1; i < seen.size(); i++)
            assertEquals(i % 2 == 1 ? 0x180 : 0x80, (int) seen.get(i));
        assertEquals(0x80, chip.gpioOutput());
        int changes = seen.size();
        // No write arrives after stopFlash, so flashing has really ended.
        Thread.sleep(100);
        assertEquals(changes, seen.size());

        api.startFlash("S1", 8, 20);
        Thread.sleep(30);
        // Passing true leaves pin 8 high, giving 0x180.
        api.stopFlash("S1", 8, true);
        assertEquals(0x180, chip.gpioOutput());
    }

    @Test
    public void doTransactionReturnsTheChipsReply() {
        ByteBuffer reply = api.doTransaction("S1", report(0x20));
        assertEquals(0x20, reply.get(0));
        // Byte 1 is the status: 0 for a known command, nonzero for 0x99.
        assertEquals(0, reply.get(1));
        assertNotEquals(0, api.doTransaction("S1", report(0x99)).get(1));
    }
}
