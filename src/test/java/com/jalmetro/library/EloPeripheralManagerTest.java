/*
 * Tests the peripheral-manager wrapper against an ELOPeripheralManager object that the @Before
 * method registers as the "elo" system service. Each call is checked by its return value and by
 * the state the service object records. Events go to a listener that appends "bcr state data" or
 * "gpio pin state" strings to events. Completion Messages go to a main-looper handler that records
 * their what codes, and delivered idles the looper so they arrive. Some tests change Build.MODEL,
 * since GPIO pin names and GPIO events depend on it. Others replace the service's API objects with
 * null or throwing ones to check -1 handles and RemoteException defaults.
 */
package com.jalmetro.library;

import android.app.Application;
import android.elo.peripheral.ELOPeripheralManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EloPeripheralManagerTest {
    /**
     * JUnit builds a new test instance for every test, so each test gets its own service and
     * recorded state never carries over.
     */
    private final ELOPeripheralManager service = new ELOPeripheralManager();
    private final List<String> events = new ArrayList<>();
    private final List<Integer> messages = new ArrayList<>();
    /**
     * The callback returns the result of List.add, which is true here, so each message counts as
     * handled.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), message -> messages.add(message.what));
    private EloPeripheralManager manager;

    @Before
    public void registerTheService() {
        Application app = RuntimeEnvironment.getApplication();
        ((ShadowContextImpl) Shadow.extract(app.getBaseContext())).setSystemService("elo", service);
        manager = new EloPeripheralManager(app, new EloPeripheralEventListener() {
            public void onEvent(int state, String data) {
                events.add("bcr " + state + " " + data);
            }

            public void onEvent(int pin, int state) {
                events.add("gpio " + pin + " " + state);
            }
        });
    }

    private Message message(int what) {
        return Message.obtain(handler, what);
    }

    /**
     * Messages reach the handler only when the main looper runs, so the looper is idled before the
     * list is returned; the same list grows across calls.
     */
    private List<Integer> delivered() {
        shadowOf(Looper.getMainLooper()).idle();
        return messages;
    }

    @Test
    public void version() {
        assertEquals("1.1.22", manager.getVersion());
    }

    @Test
    public void barcodeReader() {
        manager.activeBcr();
        assertTrue(manager.isBcrOn());
        manager.disactiveBcr();
        assertFalse(manager.isBcrOn());
        assertEquals(EloPeripheralManager.BCR_TYPE_2D, manager.getBcrType());
    }

    @Test
    public void cashDrawer() {
        assertFalse(manager.isCdOpen());
        manager.openCd();
        manager.isCdOpenAsync();
        manager.setCdStPulseWidth();
        // isCdOpenAsync and setCdStPulseWidth return nothing to check, so the service's flags show
        // that they reached it.
        assertTrue(manager.isCdOpen() && service.mCD_APIs.openAsyncAsked && service.mCD_APIs.pulseWidthSet);
        assertEquals(Arrays.asList(10, 90), Arrays.asList(manager.getCdCaliClosed(), manager.getCdCaliOpened()));
    }

    @Test
    public void customerDisplay() {
        manager.setCfdBacklight(true);
        manager.setCfdText(1, "Total");
        // Line index 1 is the second of the two display lines; the first stays an empty string.
        assertArrayEquals(new String[] {"", "Total"}, service.mCFD_APIs.lines);
        manager.clearCfdDisplay();
        manager.showCfdFWVersion();
        assertArrayEquals(new String[] {"", ""}, service.mCFD_APIs.lines);
        assertTrue(service.mCFD_APIs.backlight && service.mCFD_APIs.fwVersionShown);
    }

    @Test
    public void printerReadsBackWhatWasWrittenUntilClosed() {
        int handle = manager.openPrinter("ttyS1", 9600, EloPeripheralManager.SERIAL_FLAG_CS8);
        // The length argument 3 limits the write to "rec", and readPrinter returns that count.
        manager.writePrinter(handle, "receipt".getBytes(), 3);
        byte[] buf = new byte[8];
        assertEquals(3, manager.readPrinter(handle, buf));
        assertEquals("rec", new String(buf, 0, 3));
        manager.closePrinter(handle);
        // After closePrinter the same handle reads -1.
        assertEquals(-1, manager.readPrinter(handle, buf));
    }

    @Test
    public void serialOverUsb() {
        assertArrayEquals(new String[] {"ttyUSB0"}, manager.ttyUSB_getDevicesList());
        int handle = manager.ttyUSB_open("ttyUSB0", 115200, EloPeripheralManager.SERIAL_FLAG_CS8);
        manager.ttyUSB_write(handle, new byte[] {7}, 1);
        byte[] buf = new byte[4];
        assertEquals(1, manager.ttyUSB_read(handle, buf));
        assertEquals(7, buf[0]);
        manager.ttyUSB_close(handle);
        assertEquals(-1, manager.ttyUSB_read(handle, buf));
    }

    @Test
    public void handleMinusOneNeverReachesTheService() {
        // With the port APIs nulled, the test passes only if the wrapper returns for handle -1
        // before touching them; both reads give -1.
        service.mPrinter_APIs = null;
        service.mTTYUSB_APIs = null;
        byte[] buf = new byte[4];
        manager.writePrinter(-1, buf, 4);
        manager.closePrinter(-1);
        manager.ttyUSB_write(-1, buf, 4);
        manager.ttyUSB_close(-1);
        assertEquals(Arrays.asList(-1, -1), Arrays.asList(manager.readPrinter(-1, buf), manager.ttyUSB_read(-1, buf)));
    }

    @Test
    public void usbHub() {
        manager.usbHub_monitorError(true, message(1));
        manager.usbHub_reset();
        assertTrue(service.mUSBHub_APIs.monitoring);
        assertEquals(1, service.mUSBHub_APIs.resets);
        assertEquals(Arrays.asList(1), delivered());
    }

    @Test
    public void gpioOnAaioBoardsUsesGpio80Only() {
        // On the default Robolectric model, gpio80 is the only interface listed, even after the
        // named-pin call with extio1. pullGpioHigh and pullGpioLow set gpio80's level to 1 and 0,
        // yet getGpio reads -1 and getGpioDirection "" for it.
        manager.pullGpioHigh();
        manager.pullGpioHigh("extio1");
        assertEquals(Arrays.asList("gpio80"), Arrays.asList(manager.getGpioInterafces()));
        assertEquals(1, (int) service.mGPIO_APIs.levels.get("gpio80"));
        manager.pullGpioLow();
        assertEquals(0, (int) service.mGPIO_APIs.levels.get("gpio80"));
        assertEquals(-1, manager.getGpio("gpio80"));
        assertEquals("", manager.getGpioDirection("gpio80"));
    }

    @Test
    public void gpioOnI2AndI3Models() {
        // An i2 model name switches GPIO to the model's pins, so GPIO_OUT and extio1 read back the
        // levels set. pullGpioOff turns extio1's direction from "out" back to "in".
        ShadowBuild.setModel("Elo-i2-15");
        manager.pullGpioHigh();
        assertEquals(1, manager.getGpio(EloPeripheralManager.GPIO_OUT));
        manager.pullGpioLow();
        assertEquals(0, manager.getGpio(EloPeripheralManager.GPIO_OUT));
        manager.pullGpioHigh("extio1");
        assertEquals(1, manager.getGpio("extio1"));
        manager.pullGpioLow("extio1");
        assertEquals("out", manager.getGpioDirection("extio1"));
        manager.pullGpioOff("extio1");
        assertEquals("in", manager.getGpioDirection("extio1"));
    }

    @Test
    public void system() {
        assertTrue(manager.activeIdleMode() && service.mIDLE_APIs.idle);
        manager.switchUart(true);
        manager.setBrightnessTimer(22, 0, 6, 30, 10);
        manager.setHeapSize("512m");
        manager.pullTriggerPinHigh();
        // triggerPin at 1 shows that pullTriggerPinHigh reached the service.
        assertTrue(manager.isUartOn() && service.triggerPin == 1);
        // The five timer values reach the service unchanged and in order.
        assertArrayEquals(new int[] {22, 0, 6, 30, 10}, service.brightnessTimer);
        assertEquals("512m", manager.getHeapSize());
    }

    @Test
    public void touchTypeMapsTheVendorExactly() {
        String[] vendors = {"sis", "atmel", "SIS", "eeti"};
        // The vendor match is exact and case-sensitive: "sis" gives 1 and "atmel" 2, while "SIS"
        // and any other vendor give 0.
        int[] types = {1, 2, 0, 0};
        for (int i = 0; i < vendors.length; i++) {
            service.touchVendor = vendors[i];
            assertEquals(vendors[i], types[i], manager.getTouchType());
        }
    }

    @Test
    public void externalLed() {
        EloPeripheralManager.ExtLed led = manager.getExtLedCtl();
        led.enableSlk(true);
        // Message 3 from setPowerMode is delivered only when delivered() idles the looper.
        led.setPowerMode(true, EloPeripheralManager.ExtLed.EXT_LED_COLOR_RED, message(3));
        assertTrue(led.isEnabled() && service.mExtLed_APIs.powerOn);
        led.setColor(EloPeripheralManager.ExtLed.EXT_LED_COLOR_GREEN);
        assertEquals(EloPeripheralManager.ExtLed.EXT_LED_COLOR_GREEN, service.mExtLed_APIs.color);
        assertEquals(Arrays.asList(3), delivered());
    }

    @Test
    public void usbPorts() {
        EloPeripheralManager.UsbPort ports = manager.getUsbPortCtl();
        ports.enableAllUsbPorts(false, message(1));
        ports.enableUsbPort(2, true, message(2));
        ports.enableDisableUsbPortList(new int[] {5, 6}, new boolean[] {true, false}, message(3));
        assertTrue(ports.isUsbPortEnabled(2));
        // Ports are numbered from 1, with port 1 at index 0. After all are disabled, port 2 is
        // enabled, then 5 on and 6 off, so only index 1 (port 2) and index 4 (port 5) are true.
        assertArrayEquals(new boolean[] {false, true, false, false, true, false}, ports.getUsbPortStatus());
        ports.setUsbBoostMode(EloPeripheralManager.UsbPort.USB_BOOST_MODE_HIGH, message(4));
        assertEquals(EloPeripheralManager.UsbPort.USB_BOOST_MODE_HIGH, ports.getUsbBoostMode());
        // All four Messages arrive, in the order their calls were made.
        assertEquals(Arrays.asList(1, 2, 3, 4), delivered());
    }

    @Test
    public void network() {
        assertTrue(manager.isPoeOn());
        EloPeripheralManager.EthernetLinkMode ethernet = manager.geEthernetLinkModeCtl();
        ethernet.setLinkMode(EloPeripheralManager.EthernetLinkMode.ETH_LINK_MODE_100M_HALF, message(5));
        assertEquals(EloPeripheralManager.EthernetLinkMode.ETH_LINK_MODE_100M_HALF, ethernet.getLinkMode());
        // Setting the 100M half mode shows up in the separate speed and duplex getters as well.
        assertEquals(EloPeripheralManager.EthernetLinkMode.ETH_SPEED_100, ethernet.getLinkSpeed());
        assertEquals(EloPeripheralManager.EthernetLinkMode.ETH_DUPLEX_HALF, ethernet.getLinkDuplex());
        assertTrue(ethernet.isEthAvailable());
        assertEquals(Arrays.asList(5), delivered());
    }

    @Test
    public void eventsReachTheListenerBetweenOnResumeAndOnPause() {
        // This event comes before OnResume, so it must not appear in events.
        service.raiseBcrStateChange(4, "before");
        manager.OnResume();
        service.raiseBcrStateChange(4, "0123");
        // extio2 reaches the listener as pin 2 only because an i3 model is set first.
        ShadowBuild.setModel("Elo-i3-15");
        service.raiseGpioStateChange("extio2", 1);
        manager.OnPause();
        service.raiseBcrStateChange(4, "after");
        assertEquals(Arrays.asList("bcr 4 0123", "gpio 2 1"), events);
    }

    @Test
    public void onlyConnectDisconnectAndDataBarcodeStatesReachTheListener() {
        manager.OnResume();
        // States 3 and 8 are dropped; only 1, 2 and 4 are forwarded.
        for (int state : new int[] {1, 2, 3, 4, 8})
            service.raiseBcrStateChange(state, "d");
        assertEquals(Arrays.asList("bcr 1 d", "bcr 2 d", "bcr 4 d"), events);
    }

    @Test
    public void gpioEventsNeedTheModelsPrefixAndReachTheListenerForPins1And2And10() {
        manager.OnResume();
        // On the default model gpio81 and gpio82 map to pins 1 and 2, while gpio80 and extio1 are
        // dropped. After the switch to an i2 model, extio1 and extio10 map to pins 1 and 10, while
        // extio3 and gpio81 are dropped.
        for (String pin : new String[] {"gpio81", "gpio82", "gpio80", "extio1"})
            service.raiseGpioStateChange(pin, 1);
        ShadowBuild.setModel("Elo-i2-22");
        for (String pin : new String[] {"extio1", "extio10", "extio3", "gpio81"})
            service.raiseGpioStateChange(pin, 0);
        assertEquals(Arrays.asList("gpio 1 1", "gpio 2 1", "gpio 1 0", "gpio 10 0"), events);
    }

    @Test
    public void wrappersReturnTheirDefaultsWhenTheServiceThrows() {
        service.mCD_APIs = new ELOPeripheralManager.CD_APIs() {
            public boolean isCDOpen() throws RemoteException {
                throw new RemoteException();
            }

            public int getCDCaliClosed() throws RemoteException {
                throw new RemoteException();
            }
        };
        service.mPrinter_APIs = new ELOPeripheralManager.Port_APIs() {
            public int openPrinter(String interfaceName, int baudrate, int flags) throws RemoteException {
                throw new RemoteException();
            }

            public String[] ttyUSB_getDevicesList() throws RemoteException {
                throw new RemoteException();
            }
        };
        // The same throwing object serves both port groups, so ttyUSB_getDevicesList throws as
        // well.
        service.mTTYUSB_APIs = service.mPrinter_APIs;
        // Each call has its own default when the service throws: isCdOpen gives true,
        // getCdCaliClosed and openPrinter give -1, and ttyUSB_getDevicesList gives null.
        assertTrue(manager.isCdOpen());
        assertEquals(-1, manager.getCdCaliClosed());
        assertEquals(-1, manager.openPrinter("ttyS1", 9600, 0));
        assertNull(manager.ttyUSB_getDevicesList());
    }
}
