/*
 * Wraps one MCP2210 reached through Android's UsbManager. open finds the attached device with the
 * given serial number, checks permission, and claims a HID interface for which an IN and an OUT
 * endpoint were found and the device opens. sendData then writes one 64-byte report and reads one
 * 64-byte reply over those endpoints. open must return SUCCESS before sendData is called, since
 * sendData uses the connection and endpoints that open stores. requestUsbPermission asks for the
 * device stored by the last open, so it belongs after open returned NO_USB_PERMISSION.
 */
package com.jalmetro.mcp2210;

import android.app.PendingIntent;
import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.nio.ByteBuffer;

/**
 * The USB side of one MCP2210: finds the chip by serial number and exchanges 64-byte HID reports
 * with it.
 */
public class MCP2210 {
    public static final int REPORT_SIZE = 64;
    private static final int TIMEOUT_MS = 1000;

    private final UsbManager mUsbManager;
    private UsbDevice mDevice;
    private UsbDeviceConnection mConnection;
    private UsbEndpoint mIn;
    private UsbEndpoint mOut;

    public MCP2210(Context context) {
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    public Constants open(String serial) {
        // mDevice is cleared so a failed lookup cannot keep the device from an earlier open. If
        // several devices share the serial, the last one listed is kept.
        mDevice = null;
        for (UsbDevice device : mUsbManager.getDeviceList().values()) {
            if (serial.equals(device.getSerialNumber()))
                mDevice = device;
        }
        if (mDevice == null)
            return Constants.DEVICE_NOT_FOUND;
        if (!mUsbManager.hasPermission(mDevice))
            return Constants.NO_USB_PERMISSION;

        for (int i = 0; i < mDevice.getInterfaceCount(); i++) {
            UsbInterface intf = mDevice.getInterface(i);
            if (intf.getInterfaceClass() != UsbConstants.USB_CLASS_HID)
                continue;
            for (int e = 0; e < intf.getEndpointCount(); e++) {
                UsbEndpoint endpoint = intf.getEndpoint(e);
                // Every endpoint that is not IN is taken as OUT. With more than one endpoint per
                // direction, the last one listed is kept, and endpoints found on an earlier
                // interface carry over.
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN)
                    mIn = endpoint;
                else
                    mOut = endpoint;
            }
            // The device is opened again for each HID interface tried; SUCCESS needs the
            // connection, both endpoints and the claim all at once.
            mConnection = mUsbManager.openDevice(mDevice);
            if (mConnection != null && mIn != null && mOut != null && mConnection.claimInterface(intf, true))
                return Constants.SUCCESS;
        }
        return Constants.OPEN_FAILED;
    }

    public void requestUsbPermission(PendingIntent permissionIntent) {
        mUsbManager.requestPermission(mDevice, permissionIntent);
    }

    /**
     * Sends the first 64 bytes of data as one report and returns the chip's 64-byte reply, or null
     * when the chip does not answer.
     */
    public ByteBuffer sendData(ByteBuffer data) {
        byte[] report = new byte[REPORT_SIZE];
        // duplicate and rewind read the caller's bytes from index 0 without moving its position.
        // At most 64 bytes are copied, and a shorter buffer leaves the rest of the report zero.
        ByteBuffer source = data.duplicate();
        source.rewind();
        source.get(report, 0, Math.min(source.remaining(), REPORT_SIZE));
        // Anything but a full 64-byte transfer, including the -1 of a failed transfer or of the
        // 1000 ms timeout, counts as no answer and gives null.
        if (mConnection.bulkTransfer(mOut, report, REPORT_SIZE, TIMEOUT_MS) != REPORT_SIZE)
            return null;

        byte[] reply = new byte[REPORT_SIZE];
        if (mConnection.bulkTransfer(mIn, reply, REPORT_SIZE, TIMEOUT_MS) != REPORT_SIZE)
            return null;
        return ByteBuffer.wrap(reply);
    }
}
