/*
 * Exercises the MCP2210 API against three attached chips, two with USB permission and one without,
 * and prints each call's result. Every chip in getMcp2210Map goes through GPIO, SPI, light and
 * raw-report calls. Each set is followed by the matching get, so the print shows whether the write
 * reached the chip. Finally, the second chip flashes while the test thread sleeps, and the outputs
 * it recorded are printed.
 */
package com.jalmetro.mcp2210;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalmetro.stubs.Mcp2210Chip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.Arrays;

/** The library on stand-in chips: two with permission and one without. */
@RunWith(RobolectricTestRunner.class)
public class Mcp2210Example {
    private static void print(String line) {
        System.out.println(line);
    }

    @Test
    public void run() throws Exception {
        Mcp2210Chip.attach("0001", "Elo Touch Solutions", "MCP2210 USB to SPI", true);
        // Only the second chip is kept, because the flash at the end is read back from its
        // recorded lights.
        Mcp2210Chip second = Mcp2210Chip.attach("0002", "Elo Touch Solutions", "MCP2210 USB to SPI", true);
        Mcp2210Chip.attach("0003", "Elo Touch Solutions", "MCP2210 USB to SPI", false);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EloMcp2210Api api = new EloMcp2210Api(activity, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                print("broadcast: " + intent.getAction());
            }
        });

        print("openAllMcp2210: " + api.openAllMcp2210() + " devices, getDeviceCount: " + api.getDeviceCount());
        for (Object key : api.getMcp2210Map().keySet()) {
            String sn = (String) key;
            // Nine bytes, one designation per pin GP0 to GP8, matching the nine bytes that
            // getGpPinDesignations copies out of the chip settings.
            ByteBuffer designations = ByteBuffer.allocate(9);
            print(sn + " isMcp2210: " + api.isMcp2210((android.hardware.usb.UsbDevice) api.getMcp2210Map().get(sn)));
            // The output word 0x0001 and the direction word 0x0100 are written whole as the two
            // 16-bit GPIO words of the current settings (nIdx 0). The getters on the next line
            // should read them back.
            print(sn + " setGpioConfig(output 1, direction 256): " + api.setGpioConfig(sn, 0, designations, 0x0001, 0x0100));
            print(sn + " getGpioPinDesignations: " + api.getGpioPinDesignations(sn, 0, designations) + " " + Arrays.toString(designations.array())
                    + ", getGpioPinDirection: " + api.getGpioPinDirection(sn, 0) + ", getGpioPinOutput: " + api.getGpioPinOutput(sn, 0));
            print(sn + " setSpiMode(3): " + api.setSpiMode(sn, 0, 3) + ", getSpiMode: " + api.getSpiMode(sn, 0));
            // nIdx 1 addresses the power-up settings, so idle 510 and active 1 are written to and
            // read back from NVRAM rather than the current settings.
            print(sn + " setSpiCsValues(power-up, idle 510, active 1): " + api.setSpiCsValues(sn, 1, 510, 1)
                    + ", getSpiCsIdleValue: " + api.getSpiCsIdleValue(sn, 1) + ", getSpiCsActiveValue: " + api.getSpiCsActiveValue(sn, 1));
            print(sn + " setLight(GREEN): " + api.setLight(sn, 0, EloMcp2210Api.LightColor.GREEN, true)
                    + ", getLight(GREEN): " + api.getLight(sn, 0, EloMcp2210Api.LightColor.GREEN)
                    + ", getLight(BLUE): " + api.getLight(sn, 0, EloMcp2210Api.LightColor.BLUE));
            // Byte 0 of the raw report is the command 0x41, which Mcp2210Comm uses to get the SPI
            // settings. In the reply, byte 1 is the status and byte 20 the SPI mode, which should
            // show the 3 set above.
            ByteBuffer report = ByteBuffer.allocate(64).put(0, (byte) 0x41);
            ByteBuffer reply = api.doTransaction(sn, report);
            print(sn + " doTransaction(65, get SPI settings): " + (reply == null ? "null" : "command " + reply.get(0) + " status " + reply.get(1) + " mode " + reply.get(20)));
        }
        api.startFlash("0002", 8, 100);
        // The sleep lets the flash run before stopFlash ends it; lightsSeen then lists the outputs
        // written meanwhile.
        Thread.sleep(450);
        api.stopFlash("0002", 8, true);
        print("0002 flashing BLUE for 450 ms, lights seen: " + second.lightsSeen);
    }
}
