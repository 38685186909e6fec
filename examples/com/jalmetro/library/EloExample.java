/*
 * Drives the peripheral-manager wrapper against an ELOPeripheralManager object registered as the
 * "elo" system service, and prints each result. It makes one call from each group of the API, then
 * raises a barcode event and a GPIO event from the service side. The service object is kept so the
 * prints can also read state it records, such as the display lines and the reset count. OnResume
 * comes first because, as EloPeripheralManagerTest checks, only events raised between OnResume and
 * OnPause reach the listener. Messages handed to the manager reach the handler only when the main
 * looper is idled.
 */
package com.jalmetro.library;

import android.app.Application;
import android.elo.peripheral.ELOPeripheralManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/** The library on the stand-in "elo" service: one call of each group, then a barcode scan and a GPIO change. */
@RunWith(RobolectricTestRunner.class)
public class EloExample {
    private static void print(String line) {
        System.out.println(line);
    }

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        ELOPeripheralManager service = new ELOPeripheralManager();
        ((ShadowContextImpl) Shadow.extract(app.getBaseContext())).setSystemService("elo", service);
        // The service is registered on the application's base context before the manager is built
        // from that application. Lookups of "elo" through that context then return the object
        // above, so the manager's calls and the prints' reads meet the same instance.
        EloPeripheralManager manager = new EloPeripheralManager(app, new EloPeripheralEventListener() {
            public void onEvent(int state, String data) {
                print("listener: barcode reader state " + state + ", data " + data);
            }

            public void onEvent(int pin, int state) {
                print("listener: GPIO pin " + pin + ", state " + state);
            }
        });
        // The callback only prints the message number and returns true, so each message counts as
        // handled.
        Handler handler = new Handler(Looper.getMainLooper(), message -> {
            print("message " + message.what + " reached its target");
            return true;
        });
        manager.OnResume();

        print("getVersion: " + manager.getVersion());
        manager.activeBcr();
        print("activeBcr, isBcrOn: " + manager.isBcrOn() + ", getBcrType: " + manager.getBcrType());
        manager.openCd();
        print("openCd, isCdOpen: " + manager.isCdOpen() + ", getCdCaliClosed: " + manager.getCdCaliClosed()
                + ", getCdCaliOpened: " + manager.getCdCaliOpened());
        manager.setCfdText(0, "Total 4.20");
        print("setCfdText(0, Total 4.20), display: " + Arrays.toString(service.mCFD_APIs.lines));
        int printer = manager.openPrinter("ttyS1", 9600, EloPeripheralManager.SERIAL_FLAG_CS8);
        manager.writePrinter(printer, "receipt".getBytes(), 7);
        byte[] buf = new byte[16];
        // readPrinter fills buf and returns how many bytes it read back, here the 7 written, which
        // sets the length of the printed String.
        print("openPrinter: " + printer + ", readPrinter after writing 'receipt': " + new String(buf, 0, manager.readPrinter(printer, buf)));
        manager.closePrinter(printer);
        print("ttyUSB_getDevicesList: " + Arrays.toString(manager.ttyUSB_getDevicesList()) + ", ttyUSB_open: "
                + manager.ttyUSB_open("ttyUSB0", 115200, EloPeripheralManager.SERIAL_FLAG_CS8));
        // The Message built here is not handled now; it reaches the handler only when the main
        // looper is idled further down.
        manager.usbHub_monitorError(true, Message.obtain(handler, 1));
        manager.usbHub_reset();
        print("usbHub_monitorError(true), usbHub_reset: " + service.mUSBHub_APIs.resets + " reset");

        // Before setModel the default Robolectric model is in effect, and EloPeripheralManagerTest
        // shows gpio80 as the only GPIO interface there. So these first GPIO results differ from
        // those after the model change.
        manager.pullGpioHigh();
        print("model " + android.os.Build.MODEL + ": pullGpioHigh, getGpioInterafces: " + Arrays.toString(manager.getGpioInterafces())
                + ", getGpio(extio3): " + manager.getGpio(EloPeripheralManager.GPIO_OUT));
        // ShadowBuild.setModel changes android.os.Build.MODEL for the rest of the run. The later
        // GPIO calls and the GPIO event therefore follow the i3 model's pins.
        ShadowBuild.setModel("Elo-i3-15");
        manager.pullGpioLow(EloPeripheralManager.GPIO_OUT);
        print("model Elo-i3-15: pullGpioLow(extio3), getGpio: " + manager.getGpio(EloPeripheralManager.GPIO_OUT)
                + ", getGpioDirection: " + manager.getGpioDirection(EloPeripheralManager.GPIO_OUT));

        manager.setHeapSize("512m");
        print("activeIdleMode: " + manager.activeIdleMode() + ", getTouchType: " + manager.getTouchType()
                + ", setHeapSize(512m), getHeapSize: " + manager.getHeapSize());
        manager.getExtLedCtl().enableSlk(true);
        print("getExtLedCtl().enableSlk(true), isEnabled: " + manager.getExtLedCtl().isEnabled());
        manager.getUsbPortCtl().enableUsbPort(2, false, Message.obtain(handler, 2));
        print("getUsbPortCtl().enableUsbPort(2, false), getUsbPortStatus: " + Arrays.toString(manager.getUsbPortCtl().getUsbPortStatus()));
        EloPeripheralManager.EthernetLinkMode ethernet = manager.geEthernetLinkModeCtl();
        // setLinkMode gets no Message, so nothing for it reaches the handler.
        ethernet.setLinkMode(EloPeripheralManager.EthernetLinkMode.ETH_LINK_MODE_100M_HALF, null);
        print("isPoeOn: " + manager.isPoeOn() + ", setLinkMode(100M half), getLinkMode: " + ethernet.getLinkMode()
                + ", getLinkSpeed: " + ethernet.getLinkSpeed() + ", getLinkDuplex: " + ethernet.getLinkDuplex());
        // Idling delivers the Messages queued by usbHub_monitorError and enableUsbPort, printing
        // their numbers 1 and 2.
        shadowOf(Looper.getMainLooper()).idle();

        // State 4 with data is a data-received barcode event. extio1 reaches the listener as pin 1
        // because the model is an i3 one at this point.
        service.raiseBcrStateChange(4, "4006381333931");
        service.raiseGpioStateChange("extio1", 1);
        manager.OnPause();
        service.raiseBcrStateChange(4, "after OnPause");
        print("OnPause: the scan after it reached no listener");
    }
}
