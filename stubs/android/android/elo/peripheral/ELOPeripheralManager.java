/*
 * Each subsystem object keeps its state in public fields that both its getters and the host read;
 * raiseGpioStateChange stores the new level in mGPIO_APIs before calling the listeners, and both
 * raise methods walk a copy of the list so that a listener may unregister itself during the call.
 */
package android.elo.peripheral;

import android.os.Message;
import android.os.RemoteException;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the device's "elo" system service, which comes with the system image. Not the
 * service: no hardware is driven. Each call changes plain state that its getters (and the host,
 * through the public fields) read back; a Message handed in is sent to its target; a printer or
 * ttyUSB handle writes to and reads from a buffer of its own; the host raises barcode-reader and
 * GPIO state changes with raiseBcrStateChange and raiseGpioStateChange.
 */
public class ELOPeripheralManager {
    public BCR_APIs mBCR_APIs = new BCR_APIs();
    public CD_APIs mCD_APIs = new CD_APIs();
    public CFD_APIs mCFD_APIs = new CFD_APIs();
    public Port_APIs mPrinter_APIs = new Port_APIs();
    public Port_APIs mTTYUSB_APIs = new Port_APIs();
    public USBHub_APIs mUSBHub_APIs = new USBHub_APIs();
    public GPIO_APIs mGPIO_APIs = new GPIO_APIs();
    public IDLE_APIs mIDLE_APIs = new IDLE_APIs();
    public ExtLed_APIs mExtLed_APIs = new ExtLed_APIs();
    public UsbPort_APIs mUsbPort_APIs = new UsbPort_APIs();
    public PoE_APIs mPoE_APIs = new PoE_APIs();
    public EthLinkMode_APIs mEthLinkMode_APIs = new EthLinkMode_APIs();

    private final List<ELOPeripheralEventListener> listeners = new ArrayList<>();
    private final Map<String, String> sysProperties = new HashMap<>();
    public String touchVendor = "sis";
    public boolean uartOn, inputEventsEnabled = true, screenTimeoutDisabled, extTouchEnabled, brightnessTimerOn;
    public double latitude, longitude;
    public int brightness;
    public int[] brightnessTimer;
    public int triggerPin;

    private static void send(Message message) {
        if (message != null)
            message.sendToTarget();
    }

    public void registerListener(ELOPeripheralEventListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(ELOPeripheralEventListener listener) {
        listeners.remove(listener);
    }

    /** The host's part: a barcode-reader state change, as the service reports it. */
    public void raiseBcrStateChange(int state, String data) {
        for (ELOPeripheralEventListener listener : new ArrayList<>(listeners))
            listener.onBCR_StateChange(state, data);
    }

    /** The host's part: a GPIO interface changing its level. */
    public void raiseGpioStateChange(String interfaceName, int state) {
        mGPIO_APIs.levels.put(interfaceName, state);
        for (ELOPeripheralEventListener listener : new ArrayList<>(listeners))
            listener.onGPIO_StateChange(state, interfaceName);
    }

    public void setFakeLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public void enableInputEvents() {
        inputEventsEnabled = true;
    }

    public void disableInputEvents() {
        inputEventsEnabled = false;
    }

    public String getTouchVendor() {
        return touchVendor;
    }

    public boolean isUARTOn() throws RemoteException {
        return uartOn;
    }

    public void switchUART(boolean enable) {
        uartOn = enable;
    }

    public void setBrightness(int brightness) {
        this.brightness = brightness;
    }

    public void enableBrightnessTimer(boolean onOff) {
        brightnessTimerOn = onOff;
    }

    public void setBrightnessTimer(int startHour, int startMinute, int stopHour, int stopMinute, int brightness) {
        brightnessTimer = new int[] {startHour, startMinute, stopHour, stopMinute, brightness};
    }

    public void disableScreenTimeout(boolean onOff) {
        screenTimeoutDisabled = onOff;
    }

    public void enableExtTouch(boolean enable) {
        extTouchEnabled = enable;
    }

    public String getSysProperty(String key) {
        return sysProperties.get(key);
    }

    public void setSysProperty(String key, String value) {
        sysProperties.put(key, value);
    }

    public void pullHighTriggerPin() {
        triggerPin = 1;
    }

    public void pullLowTriggerPin() {
        triggerPin = 0;
    }

    public static class BCR_APIs {
        public boolean on;
        public int type = 2;

        public void activeBCR() throws RemoteException {
            on = true;
        }

        public void disactiveBCR() throws RemoteException {
            on = false;
        }

        public boolean isBCROn() throws RemoteException {
            return on;
        }

        public int getBCRType() throws RemoteException {
            return type;
        }
    }

    public static class CD_APIs {
        public boolean open, openAsyncAsked, pulseWidthSet;
        public int caliClosed = 10, caliOpened = 90;

        public void openCD() throws RemoteException {
            open = true;
        }

        public boolean isCDOpen() throws RemoteException {
            return open;
        }

        public void isCDOpenAsync() throws RemoteException {
            openAsyncAsked = true;
        }

        public void setCDStPulseWidth() throws RemoteException {
            pulseWidthSet = true;
        }

        public int getCDCaliClosed() throws RemoteException {
            return caliClosed;
        }

        public int getCDCaliOpened() throws RemoteException {
            return caliOpened;
        }
    }

    public static class CFD_APIs {
        public int baudrate, shiftFlags;
        public boolean backlight, allPixels, oneCharPixels, fwVersionShown;
        public final String[] lines = {"", ""};

        public void setCFDBaudrate(int baudrate) throws RemoteException {
            this.baudrate = baudrate;
        }

        public void setCFDBacklight(boolean on) throws RemoteException {
            backlight = on;
        }

        public void setCFDAllPixels(boolean on) throws RemoteException {
            allPixels = on;
        }

        public void setCFDOneCharPixels(boolean on) throws RemoteException {
            oneCharPixels = on;
        }

        public void clearCFDDisplay() throws RemoteException {
            lines[0] = "";
            lines[1] = "";
        }

        public void setCFDText(int line, String text) throws RemoteException {
            lines[line] = text;
        }

        public void setCFDShiftDisplay(int flags) throws RemoteException {
            shiftFlags = flags;
        }

        public void showCFDFWVersion() throws RemoteException {
            fwVersionShown = true;
        }
    }

    /** The printer and the ttyUSB ports: each open handle has a buffer that reads back what was written. */
    public static class Port_APIs {
        public String[] devices = {"ttyUSB0"};
        private final Map<Integer, ByteArrayOutputStream> buffers = new HashMap<>();
        private int nextHandle;

        private int open() {
            buffers.put(nextHandle, new ByteArrayOutputStream());
            return nextHandle++;
        }

        private void close(int handle) {
            buffers.remove(handle);
        }

        private int read(int handle, byte[] buf) {
            ByteArrayOutputStream buffer = buffers.get(handle);
            if (buffer == null)
                return -1;
            byte[] data = buffer.toByteArray();
            int count = Math.min(data.length, buf.length);
            System.arraycopy(data, 0, buf, 0, count);
            buffer.reset();
            buffer.write(data, count, data.length - count);
            return count;
        }

        private void write(int handle, byte[] buf, int size) {
            ByteArrayOutputStream buffer = buffers.get(handle);
            if (buffer != null)
                buffer.write(buf, 0, size);
        }

        public int openPrinter(String interfaceName, int baudrate, int flags) throws RemoteException {
            return open();
        }

        public void closePrinter(int handle) throws RemoteException {
            close(handle);
        }

        public int readPrinter(int handle, byte[] buf) throws RemoteException {
            return read(handle, buf);
        }

        public void writePrinter(int handle, byte[] buf, int size) throws RemoteException {
            write(handle, buf, size);
        }

        public String[] ttyUSB_getDevicesList() throws RemoteException {
            return devices;
        }

        public int ttyUSB_open(String interfaceName, int baudrate, int flags) throws RemoteException {
            return open();
        }

        public void ttyUSB_close(int handle) throws RemoteException {
            close(handle);
        }

        public int ttyUSB_read(int handle, byte[] buf) throws RemoteException {
            return read(handle, buf);
        }

        public void ttyUSB_write(int handle, byte[] buf, int size) throws RemoteException {
            write(handle, buf, size);
        }
    }

    public static class USBHub_APIs {
        public boolean monitoring;
        public int resets;

        public void usbHub_monitorError(boolean onOff, Message onError) throws RemoteException {
            monitoring = onOff;
            send(onError);
        }

        public void usbHub_reset() throws RemoteException {
            resets++;
        }
    }

    public static class GPIO_APIs {
        public final Map<String, Integer> levels = new LinkedHashMap<>();
        public final Map<String, String> directions = new LinkedHashMap<>();

        private void pull(String interfaceName, int level, String direction) {
            levels.put(interfaceName, level);
            directions.put(interfaceName, direction);
        }

        public void pullHighGPIO(String interfaceName) throws RemoteException {
            pull(interfaceName, 1, "out");
        }

        public void pullLowGPIO(String interfaceName) throws RemoteException {
            pull(interfaceName, 0, "out");
        }

        public void pullOffGPIO(String interfaceName) throws RemoteException {
            pull(interfaceName, 0, "in");
        }

        public String[] getGPIOInterafces() throws RemoteException {
            return levels.keySet().toArray(new String[0]);
        }

        public int getGPIO(String interfaceName) throws RemoteException {
            return levels.getOrDefault(interfaceName, -1);
        }

        public String getGPIODirection(String interfaceName) throws RemoteException {
            return directions.getOrDefault(interfaceName, "in");
        }
    }

    public static class IDLE_APIs {
        public boolean idle;

        public boolean activeIdleMode() {
            idle = true;
            return true;
        }

        public boolean disactiveIdleMode() {
            idle = false;
            return true;
        }
    }

    public static class ExtLed_APIs {
        public boolean slkEnabled, powerOn;
        public int color;

        public void enableSlk(boolean enable) {
            slkEnabled = enable;
        }

        public boolean isEnabled() {
            return slkEnabled;
        }

        public void setPowerMode(boolean on, int color, Message onSetColor) {
            powerOn = on;
            this.color = color;
            send(onSetColor);
        }

        public void setColor(int color) {
            this.color = color;
        }
    }

    public static class UsbPort_APIs {
        public final boolean[] enabled = {true, true, true, true, true, true};
        public int boostMode;

        public void enableUsbPort(int portId, boolean on, Message onResult) {
            enabled[portId - 1] = on;
            send(onResult);
        }

        public void enableAllUsbPorts(boolean on, Message onListener) {
            Arrays.fill(enabled, on);
            send(onListener);
        }

        public void enableDisableUsbPortList(int[] portIDs, boolean[] option, Message onListener) {
            for (int i = 0; i < portIDs.length; i++)
                enabled[portIDs[i] - 1] = option[i];
            send(onListener);
        }

        public boolean isUsbPortEnabled(int portId) {
            return enabled[portId - 1];
        }

        public boolean[] getUsbPortStatus() {
            return enabled.clone();
        }

        public void setUsbBoostMode(int mode, Message onListener) {
            boostMode = mode;
            send(onListener);
        }

        public int getUsbBoostMode() {
            return boostMode;
        }
    }

    public static class PoE_APIs {
        public boolean poeOn = true;

        public boolean isPoeOn() {
            return poeOn;
        }
    }

    /** Link modes 0 (auto, which links at 1000M full) to 5, as EloPeripheralManager.EthernetLinkMode numbers them. */
    public static class EthLinkMode_APIs {
        private static final int[] SPEEDS = {1000, 10, 10, 100, 100, 1000};
        private static final String[] DUPLEX = {"full", "half", "full", "half", "full", "full"};
        public int mode;
        public boolean available = true;

        public void setLinkMode(int mode, Message onResult) {
            this.mode = mode;
            send(onResult);
        }

        public int getLinkMode() {
            return mode;
        }

        public int getLinkSpeed() {
            return SPEEDS[mode];
        }

        public String getLinkDuplex() {
            return DUPLEX[mode];
        }

        public boolean isEthAvailable() {
            return available;
        }
    }
}
