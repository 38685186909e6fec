/*
 * Exposes a device peripheral service, fetched once from the Context in the constructor, as one
 * facade of thin methods for BCR, CD, CFD, printer, ttyUSB, USB hub, GPIO, idle mode, brightness,
 * heap properties, USB ports, Ethernet link mode and an external LED. Most methods forward
 * straight to a sub-API on the shared service object, catch RemoteException, log it, and return a
 * fallback such as -1, false, true, null or an empty string. Three inner controller objects are
 * built in the constructor over the same service and handed out by getters. Hardware events reach
 * the caller only between OnResume, which registers a private listener, and OnPause, which removes
 * it; that listener filters states and GPIO pins before passing them on. GPIO pin names and
 * several GPIO calls depend on the model check in isAAIO.
 */
package com.jalmetro.library;

import android.content.Context;
import android.elo.peripheral.ELOPeripheralEventListener;
import android.elo.peripheral.ELOPeripheralManager;
import android.os.Build;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

public class EloPeripheralManager {
    /**
     * TAG is the log tag and TAG_TITLE is prefixed to most messages, so this class's lines can be
     * filtered apart from other output under the same tag.
     */
    private static final String TAG = "Elo";
    private static final String TAG_TITLE = "[Peripheral Manager] ";
    /**
     * Shared service handle; every wrapper method and all three inner controller objects call
     * through this one object.
     */
    private ELOPeripheralManager mEloManager = null;
    /**
     * Created once and kept, because OnPause must pass the same instance to unregisterListener
     * that OnResume registered.
     */
    private ELOPeripheralEventListener mListener;
    /**
     * Caller-supplied listener that receives the BCR and GPIO events passed on by
     * PeripheralListener; it is set only in the constructor.
     */
    private EloPeripheralEventListener eventListener;
    private static final String VERSION = "1.1.22";
    public static final String BCR_ID_1D = "devicevendor000000";
    public static final String BCR_ID_2D = "Honeywell Imaging & Mobility";
    /**
     * getBcrType falls back to BCR_TYPE_UNKNOWN_OR_NONE (0); any other value comes from the
     * service unchanged.
     */
    public static final int BCR_TYPE_UNKNOWN_OR_NONE = 0;
    public static final int BCR_TYPE_1D = 1;
    public static final int BCR_TYPE_2D = 2;
    /**
     * Serial flags are meant to be ORed into one flags argument for openPrinter or ttyUSB_open:
     * data size takes 0, 16, 32 or 48, stop bits add 0 or 64, parity adds 0, 0x100, 0x300 or a
     * value with bit 30 set as well. For example CS7 | STOP_1 | P_EVEN = 32 + 0 + 256 = 288.
     */
    public static final int SERIAL_FLAG_CS5 = 0;
    public static final int SERIAL_FLAG_CS6 = 16;
    public static final int SERIAL_FLAG_CS7 = 32;
    public static final int SERIAL_FLAG_CS8 = 48;
    public static final int SERIAL_FLAG_STOP_1 = 0;
    public static final int SERIAL_FLAG_STOP_2 = 64;
    public static final int SERIAL_FLAG_P_NONE = 0;
    public static final int SERIAL_FLAG_P_EVEN = 0x100;
    public static final int SERIAL_FLAG_P_ODD = 0x300;
    public static final int SERIAL_FLAG_P_SPACE = 0x40000100;
    public static final int SERIAL_FLAG_P_MARK = 0x40000300;
    /**
     * On i2/i3 models the extio names are used; on AAIO models pullGpioHigh() and pullGpioLow()
     * use GPIO_OUT_AAIO instead.
     */
    public static final String GPIO_INPUT_1 = "extio1";
    public static final String GPIO_INPUT_2 = "extio2";
    public static final String GPIO_OUT = "extio3";
    /**
     * onGPIO_StateChange rejects event data that does not start with the prefix chosen for the
     * current model.
     */
    private static final String GPIO_PREFIX = "extio";
    private static final String GPIO_INPUT_1_AAIO = "gpio81";
    private static final String GPIO_INPUT_2_AAIO = "gpio82";
    private static final String GPIO_OUT_AAIO = "gpio80";
    private static final String GPIO_PREFIX_AAIO = "gpio";
    /**
     * Both keys are read and written through the service as plain strings; no parsing or
     * validation happens here.
     */
    private static final String PROP_HEAP_GROWTH_LIMIT = "dalvik.vm.heapgrowthlimit";
    private static final String PROP_HEAP_SIZE = "dalvik.vm.heapsize";

    /**
     * isAAIO compares Build.MODEL against these two prefixes.
     */
    private static final String MODEL_I2_PREFIX = "Elo-i2-";
    private static final String MODEL_I3_PREFIX = "Elo-i3-";

    public static final String ACTION_POE_CHANGED = "android.intent.action.POE_STATE";

    /**
     * The three controllers are built once in the constructor, so each getter always returns the
     * same instance.
     */
    private UsbPort mUsbPortCtl = null;
    private EthernetLinkMode mEthernetLinkModeCtl = null;
    private ExtLed mExtLedCtl = null;

    /**
     * The service must be fetched before the controllers are built, because each controller stores
     * the handle it is given. The listener is only created here; no events arrive until OnResume
     * is called.
     */
    public EloPeripheralManager(Context ctx, EloPeripheralEventListener listener) {
        mEloManager = (ELOPeripheralManager) ctx.getSystemService("elo");
        mListener = new PeripheralListener();
        eventListener = listener;

        mUsbPortCtl = new UsbPort(mEloManager);
        mEthernetLinkModeCtl = new EthernetLinkMode(mEloManager);
        mExtLedCtl = new ExtLed(mEloManager);
        Log.d(TAG, TAG_TITLE + "Constructor");
        // Called only for its log line; the returned string is discarded.
        getVersion();
    }

    /**
     * Stops event delivery to eventListener; pair each OnResume with an OnPause.
     */
    public void OnPause() {
        mEloManager.unregisterListener(mListener);
    }

    public void OnResume() {
        mEloManager.registerListener(mListener);
    }

    public String getVersion() {
        Log.d(TAG, TAG_TITLE + "SDK API's middle layer version: " + VERSION);
        return VERSION;
    }

    /**
     * A RemoteException is logged and swallowed, so the caller gets no failure signal; query
     * isBcrOn afterwards to learn the state.
     */
    public void activeBcr() {
        try {
            mEloManager.mBCR_APIs.activeBCR();
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException, ex: " + e);
        }
    }

    public void disactiveBcr() {
        try {
            mEloManager.mBCR_APIs.disactiveBCR();
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException, ex: " + e);
        }
    }

    /**
     * Returns false both when the service reports the BCR off and when the call fails.
     */
    public boolean isBcrOn() {
        boolean retVal = false;
        try {
            retVal = mEloManager.mBCR_APIs.isBCROn();
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException, ex: " + e);
        }
        return retVal;
    }

    public int getBcrType() {
        // A failed call returns BCR_TYPE_UNKNOWN_OR_NONE.
        int retVal = BCR_TYPE_UNKNOWN_OR_NONE;
        try {
            retVal = mEloManager.mBCR_APIs.getBCRType();
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException, ex: " + e);
        }
        return retVal;
    }

    public void openCd() {
        try {
            mEloManager.mCD_APIs.openCD();
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException, ex: " + e);
        }
    }

    /**
     * The fallback is true, so a failed query reports open; this differs from isBcrOn, whose
     * fallback is false.
     */
    public boolean isCdOpen() {
        boolean retVal = true;
        try {
            retVal = mEloManager.mCD_APIs.isCDOpen();
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException, ex: " + e);
        }
        return retVal;
    }

    public void isCdOpenAsync() {
        try {
            mEloManager.mCD_APIs.isCDOpenAsync();
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException, ex: " + e);
        }
    }

    public void setCdStPulseWidth() {
        try {
            mEloManager.mCD_APIs.setCDStPulseWidth();
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException, ex: " + e);
        }
    }

    /**
     * Returns -1 when the remote call fails; getCdCaliOpened uses the same fallback.
     */
    public int getCdCaliClosed() {
        int retVal = -1;
        try {
            retVal = mEloManager.mCD_APIs.getCDCaliClosed();
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException, ex: " + e);
        }
        return retVal;
    }

    public int getCdCaliOpened() {
        int retVal = -1;
        try {
            retVal = mEloManager.mCD_APIs.getCDCaliOpened();
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException, ex: " + e);
        }
        return retVal;
    }

    /**
     * The CFD methods pass their arguments through unchanged, with no range or null checks here;
     * failures are only logged.
     */
    public void setCfdBaudrate(int baudrate) {
        try {
            mEloManager.mCFD_APIs.setCFDBaudrate(baudrate);
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException, ex: " + e);
        }
    }

    public void setCfdBacklight(boolean on) {
        try {
            mEloManager.mCFD_APIs.setCFDBacklight(on);
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException, ex: " + e);
        }
    }

    public void setCfdAllPixels(boolean on) {
        try {
            mEloManager.mCFD_APIs.setCFDAllPixels(on);
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException, ex: " + e);
        }
    }

    public void setCfdOneCharPixels(boolean on) {
        try {
            mEloManager.mCFD_APIs.setCFDOneCharPixels(on);
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException, ex: " + e);
        }
    }

    public void clearCfdDisplay() {
        try {
            mEloManager.mCFD_APIs.clearCFDDisplay();
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException, ex: " + e);
        }
    }

    /**
     * line and text go to the service as given; neither the line number nor the text length is
     * checked here.
     */
    public void setCfdText(int line, String text) {
        try {
            mEloManager.mCFD_APIs.setCFDText(line, text);
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException, ex: " + e);
        }
    }

    public void setCfdShiftDisplay(int flags) {
        try {
            mEloManager.mCFD_APIs.setCFDShiftDisplay(flags);
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException, ex: " + e);
        }
    }

    public void showCfdFWVersion() {
        try {
            mEloManager.mCFD_APIs.showCFDFWVersion();
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException, ex: " + e);
        }
    }

    /**
     * Returns the service's handle, or -1 if the remote call fails. The printer and ttyUSB methods
     * treat -1 as "no handle".
     */
    public int openPrinter(String interfaceName, int baudrate, int flags) {
        int retVal = -1;
        try {
            retVal = mEloManager.mPrinter_APIs.openPrinter(interfaceName, baudrate, flags);
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException, ex: " + e);
        }
        return retVal;
    }

    /**
     * A -1 handle returns at once without a remote call, so the result of a failed openPrinter can
     * be passed here directly.
     */
    public void closePrinter(int handle) {
        if (handle == -1) {
            return;
        }

        try {
            mEloManager.mPrinter_APIs.closePrinter(handle);
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException, ex: " + e);
        }
    }

    /**
     * Returns -1 for a -1 handle or a failed call; otherwise returns whatever count the service
     * gives for the bytes placed in buf.
     */
    public int readPrinter(int handle, byte[] buf) {
        int retVal = -1;

        if (handle == -1) {
            return retVal;
        }

        try {
            retVal = mEloManager.mPrinter_APIs.readPrinter(handle, buf);
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException, ex: " + e);
        }
        return retVal;
    }

    /**
     * size is forwarded unchanged and is not checked against buf.length here.
     */
    public void writePrinter(int handle, byte[] buf, int size) {
        if (handle == -1) {
            return;
        }

        try {
            mEloManager.mPrinter_APIs.writePrinter(handle, buf, size);
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException, ex: " + e);
        }
    }

    /**
     * Returns null when the remote call fails, so callers must check for null before iterating.
     */
    public String[] ttyUSB_getDevicesList() {
        String[] devices = null;
        try {
            devices = mEloManager.mTTYUSB_APIs.ttyUSB_getDevicesList();
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException, ex: " + e);
        }
        return devices;
    }

    /**
     * Same handle rules as openPrinter: -1 means failure, and the close, read and write methods
     * below skip a -1 handle.
     */
    public int ttyUSB_open(String interfaceName, int baudrate, int flags) {
        int retVal = -1;
        try {
            retVal = mEloManager.mTTYUSB_APIs.ttyUSB_open(interfaceName, baudrate, flags);
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException, ex: " + e);
        }
        return retVal;
    }

    public void ttyUSB_close(int handle) {
        if (handle == -1) {
            return;
        }

        try {
            mEloManager.mTTYUSB_APIs.ttyUSB_close(handle);
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException, ex: " + e);
        }
    }

    public int ttyUSB_read(int handle, byte[] buf) {
        int retVal = -1;

        if (handle == -1) {
            return retVal;
        }

        try {
            retVal = mEloManager.mTTYUSB_APIs.ttyUSB_read(handle, buf);
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException, ex: " + e);
        }
        return retVal;
    }

    public void ttyUSB_write(int handle, byte[] buf, int size) {
        if (handle == -1) {
            return;
        }

        try {
            mEloManager.mTTYUSB_APIs.ttyUSB_write(handle, buf, size);
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException, ex: " + e);
        }
    }

    /**
     * onError is handed to the service as is. The log line only records the Message that was
     * passed.
     */
    public void usbHub_monitorError(boolean onOff, Message onError) {
        Log.d(TAG, "usbHub_monitorError, onError: " + onError);
        try {
            mEloManager.mUSBHub_APIs.usbHub_monitorError(onOff, onError);
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException, ex: " + e);
        }
    }

    public void usbHub_reset() {
        try {
            mEloManager.mUSBHub_APIs.usbHub_reset();
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException, ex: " + e);
        }
    }

    /**
     * Chooses the output pin name by model. Unlike the BCR and CD wrappers, a RemoteException here
     * is caught and dropped without a log line.
     */
    public void pullGpioHigh() {
        try {
            if (isAAIO()) {
                mEloManager.mGPIO_APIs.pullHighGPIO(GPIO_OUT_AAIO);
                Log.d(TAG, TAG_TITLE + "Pull High AAIO");
            } else {
                mEloManager.mGPIO_APIs.pullHighGPIO(GPIO_OUT);
                Log.d(TAG, TAG_TITLE + "Pull High");
            }
        } catch (RemoteException e) {
        }
    }

    public void pullGpioLow() {
        try {
            if (isAAIO()) {
                mEloManager.mGPIO_APIs.pullLowGPIO(GPIO_OUT_AAIO);
                Log.d(TAG, TAG_TITLE + "Pull Low AAIO");
            } else {
                mEloManager.mGPIO_APIs.pullLowGPIO(GPIO_OUT);
                Log.d(TAG, TAG_TITLE + "Pull Low");
            }
        } catch (RemoteException e) {
        }
    }

    /**
     * On AAIO models this overload does nothing; on i2/i3 the interface name is forwarded
     * unchanged. pullGpioLow and pullGpioOff below follow the same rule.
     */
    public void pullGpioHigh(String interfaceName) {
        if (isAAIO()) return;
        try {
            mEloManager.mGPIO_APIs.pullHighGPIO(interfaceName);
            Log.d(TAG, TAG_TITLE + "Pull High");
        } catch (RemoteException e) {
        }
    }

    public void pullGpioLow(String interfaceName) {
        if (isAAIO()) return;
        try {
            mEloManager.mGPIO_APIs.pullLowGPIO(interfaceName);
            Log.d(TAG, TAG_TITLE + "Pull Low");
        } catch (RemoteException e) {
        }
    }

    public void pullGpioOff(String interfaceName) {
        if (isAAIO()) return;
        try {
            mEloManager.mGPIO_APIs.pullOffGPIO(interfaceName);
            Log.d(TAG, TAG_TITLE + "Pull Off");
        } catch (RemoteException e) {
        }
    }

    /**
     * Returns null if the remote call fails; the exception is not logged.
     */
    public String[] getGpioInterafces() {
        String[] interfaces = null;
        try {
            interfaces = mEloManager.mGPIO_APIs.getGPIOInterafces();
        } catch (RemoteException e) {
        }
        return interfaces;
    }

    /**
     * Returns -1 on AAIO models, where it logs an error, and also when the remote call fails.
     */
    public int getGpio(String interfaceName) {
        int state = -1;
        if (isAAIO()) {
            Log.e(TAG, TAG_TITLE + "No such API on models other than i2/i3 series");
            return state;
        }

        try {
            state = mEloManager.mGPIO_APIs.getGPIO(interfaceName);
            Log.d(TAG, TAG_TITLE + "getGpio(" + interfaceName + "): " + state);
        } catch (RemoteException e) {
        }
        return state;
    }

    /**
     * Returns an empty string on AAIO models or on failure, so callers cannot tell those two cases
     * apart.
     */
    public String getGpioDirection(String interfaceName){
        String direction = "";
        if (isAAIO()) return direction;
        try {
            direction = mEloManager.mGPIO_APIs.getGPIODirection(interfaceName);
            Log.d(TAG, TAG_TITLE + "getGpioDirection(" + interfaceName + "): " + direction);
        } catch (RemoteException e) {
        }
        return direction;
    }

    /**
     * Not wrapped in try/catch: the boolean comes straight from the service, and whatever the call
     * throws reaches the caller. The methods down to switchUart follow the same pattern, apart
     * from isUartOn.
     */
    public boolean activeIdleMode() {
        return mEloManager.mIDLE_APIs.activeIdleMode();
    }

    public boolean disactiveIdleMode() {
        return mEloManager.mIDLE_APIs.disactiveIdleMode();
    }

    public void setFakeLocation(double latitude, double longitude) {
        mEloManager.setFakeLocation(latitude, longitude);
    }

    public void enableInputEvents() {
        mEloManager.enableInputEvents();
    }

    public void disableInputEvents() {
        mEloManager.disableInputEvents();
    }

    /**
     * Maps the service's vendor string to a code: one literal gives 1, another gives 2, and any
     * other string gives 0.
     */
    public int getTouchType() {
        String type = mEloManager.getTouchVendor();
        if (type.equals("sis")) {
            return 1;
        } else if (type.equals("atmel")) {
            return 2;
        }

        return 0;
    }

    /**
     * Returns false when the remote call fails.
     */
    public boolean isUartOn() {
        boolean retVal = false;
        try {
            retVal = mEloManager.isUARTOn();
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException, ex: " + e);
        }
        return retVal;
    }

    public void switchUart(boolean enable) {
        mEloManager.switchUART(enable);
    }

    /**
     * Inner controller handed out by getExtLedCtl. Each method forwards to the LED sub-API without
     * a catch or a log line.
     */
    public class ExtLed {
        public static final int EXT_LED_MODE_LANDSCAPE = 1;
        public static final int EXT_LED_MODE_PORTRAIT = 2;
        public static final int EXT_LED_COLOR_RED = 1;
        public static final int EXT_LED_COLOR_GREEN = 2;
        /**
         * This field shadows the outer field of the same name; the constructor passes in the outer
         * handle, so both refer to one service object.
         */
        private ELOPeripheralManager mEloManager;

        public ExtLed(ELOPeripheralManager manager) {
            mEloManager = manager;
        }

        public void enableSlk(boolean enable) {
            mEloManager.mExtLed_APIs.enableSlk(enable);
        }

        public boolean isEnabled() {
            return mEloManager.mExtLed_APIs.isEnabled();
        }

        /**
         * color is meant to be one of the EXT_LED_COLOR values; onSetColor is passed to the
         * service as given.
         */
        public void setPowerMode(boolean on, int color, Message onSetColor) {
            mEloManager.mExtLed_APIs.setPowerMode(on, color, onSetColor);
        }

        public void setColor(int color) {
            mEloManager.mExtLed_APIs.setColor(color);
        }
    }

    public ExtLed getExtLedCtl() {
        return mExtLedCtl;
    }

    public void setBrightness(int brightness) {
        mEloManager.setBrightness(brightness);
    }

    public void enableBrightnessTimer(boolean onOff) {
        mEloManager.enableBrightnessTimer(onOff);
    }

    /**
     * The start and stop times and the brightness are forwarded in this order, with no range
     * checks here.
     */
    public void setBrightnessTimer(int startHour, int startMinute, int stopHour, int stopMinute, int brightness) {
        mEloManager.setBrightnessTimer(startHour, startMinute, stopHour, stopMinute, brightness);
    }

    public void disableScreenTimeout(boolean onOff){
        mEloManager.disableScreenTimeout(onOff);
    }

    public void enableExtTouch(boolean enable) {
        mEloManager.enableExtTouch(enable);
    }

    /**
     * Returns the property string exactly as the service reports it; setHeapGrowthLimit and
     * setHeapSize write raw strings the same way.
     */
    public String getHeapGrowthLimit() {
        return mEloManager.getSysProperty(PROP_HEAP_GROWTH_LIMIT);
    }

    public String getHeapSize() {
        return mEloManager.getSysProperty(PROP_HEAP_SIZE);
    }

    public void setHeapGrowthLimit(String limit) {
        mEloManager.setSysProperty(PROP_HEAP_GROWTH_LIMIT, limit);
    }

    public void setHeapSize(String size) {
        mEloManager.setSysProperty(PROP_HEAP_SIZE, size);
    }

    public void pullTriggerPinHigh() {
        mEloManager.pullHighTriggerPin();
    }

    public void pullTriggerPinLow() {
        mEloManager.pullLowTriggerPin();
    }

    /**
     * Port ids run from USER_USB_PORT1 to USER_USB_PORT6, so MAX_USB_PORT is 6. Boost modes run
     * from NONE (0) to HIGH (3), and MAX_USB_BOOST_MODE equals HIGH.
     */
    public class UsbPort {
        public static final int MAX_USB_PORT = 6;
        public static final int MAX_USB_BOOST_MODE = 3;
        public static final int USB_BOOST_MODE_NONE = 0;
        public static final int USB_BOOST_MODE_LOW = 1;
        public static final int USB_BOOST_MODE_MEDIUM = 2;
        public static final int USB_BOOST_MODE_HIGH = 3;
        public static final int USER_USB_PORT1 = 1;
        public static final int USER_USB_PORT2 = 2;
        public static final int USER_USB_PORT3 = 3;
        public static final int USER_USB_PORT4 = 4;
        public static final int USER_USB_PORT5 = 5;
        public static final int USER_USB_PORT6 = 6;

        private ELOPeripheralManager mManager;

        public UsbPort(ELOPeripheralManager manager) {
            mManager = manager;
        }

        public void enableUsbPort(int portId, boolean on, Message onResult) {
            mManager.mUsbPort_APIs.enableUsbPort(portId, on, onResult);
        }

        public void enableAllUsbPorts(boolean on, Message onListener) {
            mManager.mUsbPort_APIs.enableAllUsbPorts(on, onListener);
        }

        /**
         * portIDs and option are paired by index, e.g. {1, 3} with {true, false} switches port 1
         * on and port 3 off; the two lengths are not compared here.
         */
        public void enableDisableUsbPortList(int[] portIDs, boolean[] option, Message onListener) {
            mManager.mUsbPort_APIs.enableDisableUsbPortList(portIDs, option, onListener);
        }

        public boolean isUsbPortEnabled(int portId) {
            return mManager.mUsbPort_APIs.isUsbPortEnabled(portId);
        }

        public boolean[] getUsbPortStatus() {
            return mManager.mUsbPort_APIs.getUsbPortStatus();
        }

        public void setUsbBoostMode(int mode, Message onListener) {
            mManager.mUsbPort_APIs.setUsbBoostMode(mode, onListener);
        }

        public int getUsbBoostMode() {
            return mManager.mUsbPort_APIs.getUsbBoostMode();
        }
    }

    public UsbPort getUsbPortCtl() {
        return mUsbPortCtl;
    }

    /**
     * Forwarded without a catch; the result comes straight from the service.
     */
    public boolean isPoeOn() {
        return mEloManager.mPoE_APIs.isPoeOn();
    }

    /**
     * Link modes run from AUTO (0) to 1000M_FULL (5), and ETH_LINK_MODE_MAX equals that last
     * value; -1 marks unknown. Speed and duplex constants match what getLinkSpeed and
     * getLinkDuplex return.
     */
    public class EthernetLinkMode {
        public static final int ETH_LINK_MODE_AUTO = 0;
        public static final int ETH_LINK_MODE_10M_HALF = 1;
        public static final int ETH_LINK_MODE_10M_FULL = 2;
        public static final int ETH_LINK_MODE_100M_HALF = 3;
        public static final int ETH_LINK_MODE_100M_FULL = 4;
        public static final int ETH_LINK_MODE_1000M_FULL = 5;
        public static final int ETH_LINK_MODE_MAX = 5;
        public static final int ETH_LINK_MODE_UNKNOWN = -1;

        public static final String ETH_DUPLEX_HALF = "half";
        public static final String ETH_DUPLEX_FULL = "full";
        public static final String ETH_DUPLEX_UNKNOWN = "unknown";

        public static final int ETH_SPEED_10 = 10;
        public static final int ETH_SPEED_100 = 100;
        public static final int ETH_SPEED_1000 = 1000;
        public static final int ETH_SPEED_UNKNOWN = -1;

        private ELOPeripheralManager mManager;

        public EthernetLinkMode(ELOPeripheralManager manager) {
            mManager = manager;
        }

        public void setLinkMode(int mode, Message onResult) {
            mManager.mEthLinkMode_APIs.setLinkMode(mode, onResult);
        }

        public int getLinkMode() {
            return mManager.mEthLinkMode_APIs.getLinkMode();
        }

        public int getLinkSpeed() {
            return mManager.mEthLinkMode_APIs.getLinkSpeed();
        }

        public String getLinkDuplex() {
            return mManager.mEthLinkMode_APIs.getLinkDuplex();
        }

        public boolean isEthAvailable() {
            return mManager.mEthLinkMode_APIs.isEthAvailable();
        }
    }

    /**
     * Returns the single instance built in the constructor; the method name is used as it stands.
     */
    public EthernetLinkMode geEthernetLinkModeCtl() {
        return mEthernetLinkModeCtl;
    }


    /**
     * Registered with the service only between OnResume and OnPause. It forwards events to
     * eventListener, which it reads from the outer instance.
     */
    private class PeripheralListener extends ELOPeripheralEventListener {
        /**
         * State 8 is only logged. States 4, 2 and 1 are passed to eventListener together with
         * their data. Any other state is logged as an error and not forwarded.
         */
        public void onBCR_StateChange(int state, String data) {
            switch (state) {
                case 8: {
                    Log.w(TAG, TAG_TITLE + "BCR_STATE_PIN_AUTO_DISABLE");
                    break;
                }
                case 4: {
                    Log.w(TAG, TAG_TITLE + "BCR_STATE_DATA_RECEIVIED; data: " + data);
                    eventListener.onEvent(state, data);
                    break;
                }
                case 2: {
                    eventListener.onEvent(state, data);
                    Log.w(TAG, TAG_TITLE + "BCR_STATE_DEVICE_DISCONNECTION");
                    break;
                }
                case 1: {
                    eventListener.onEvent(state, data);
                    Log.w(TAG, TAG_TITLE + "BCR_STATE_DEVICE_CONNECTION");
                    break;
                }
                default: {
                    Log.e(TAG, TAG_TITLE + "Error; state: " + state + ", data: " + data);
                    break;
                }
            }
        }

        /**
         * The expected prefix is chosen at each event by the same model check that the GPIO
         * methods use.
         */
        public void onGPIO_StateChange(int state, String data) {
            Log.w(TAG, TAG_TITLE + "onGPIO_StateChange: data: " + data + " state: " + state);
            String prefix = GPIO_PREFIX;
            if (isAAIO()) {
                prefix = GPIO_PREFIX_AAIO;
            }

            if (!data.startsWith(prefix)) {
                Log.e(TAG, TAG_TITLE + "GPIO iface prefix unknown, should be: " + prefix);
                return;
            }

            // Reads the characters after index 5 as the pin number: "extio2" gives "2", which is
            // pin 2, and "extio10" gives 10. A non-numeric tail throws NumberFormatException out
            // of this callback.
            int gpioPin = Integer.parseInt(data.substring(5));
            // Only pins 1, 2 and 10 are forwarded, and others are dropped silently. Here the pin
            // is the first argument and the state the second, the reverse of the BCR path, which
            // passes state first.
            switch (gpioPin) {
                case 1:
                case 2:
                case 10:
                    eventListener.onEvent(gpioPin, state);
                    break;
            }
        }
    }

    // Any model other than the i2/i3 series is treated as AAIO.
    private boolean isAAIO() {
        // Build.MODEL is read on every call rather than cached.
        String boardInfo = Build.MODEL;
        return boardInfo == null || !(boardInfo.startsWith(MODEL_I2_PREFIX) || boardInfo.startsWith(MODEL_I3_PREFIX));
    }
}
