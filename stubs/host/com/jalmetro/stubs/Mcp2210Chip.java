package com.jalmetro.stubs;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for MCP2210 chips on Android's USB host, under Robolectric; not the chip. attach() adds
 * one to Robolectric's UsbManager as Android would: an MCP2210 (vendor 1240, product 222) with a
 * serial number, a manufacturer and a product name, and one HID interface with an IN and an OUT
 * endpoint. The chip keeps its current and power-up chip and SPI settings and answers the reports
 * sent over bulkTransfer: chip settings get 0x20 and set 0x21, SPI settings get 0x41 and set 0x40,
 * power-up settings read 0x61 and write 0x60 with sub-command 0x20 (chip) or 0x10 (SPI). Any other
 * command gets a non-zero status. Connection shadows UsbDeviceConnection so that bulkTransfer reaches
 * the chip; Host shadows UsbManager so that a permission request waits for answerPermission, the
 * user's answer.
 */
public class Mcp2210Chip {
    private static final Map<UsbEndpoint, Mcp2210Chip> CHIPS = new IdentityHashMap<>();
    private static final Map<UsbDevice, Mcp2210Chip> DEVICES = new IdentityHashMap<>();
    private static final byte UNKNOWN_COMMAND = (byte) 0xF9;

    public final UsbDevice device;
    /** The GPIO output word each time it changed: the lights as one would see them. */
    public final List<Integer> lightsSeen = new ArrayList<>();
    /** How often an app asked for permission on the chip. */
    public int permissionRequests;
    private PendingIntent permissionIntent;
    // Report bytes 4-18 of the chip settings and 4-20 of the SPI settings: [0] current, [1] power-up.
    private final byte[][] chipSettings = new byte[2][15];
    private final byte[][] spiSettings = new byte[2][17];
    private byte[] reply;

    private Mcp2210Chip(UsbDevice device) {
        this.device = device;
        for (byte[] spi : spiSettings) {
            spi[0] = 0x00; spi[1] = 0x1B; spi[2] = (byte) 0xB7; // 12 MHz bit rate
            spi[4] = (byte) 0xFF; spi[5] = 0x01;               // chip selects idle high
            spi[14] = 4;                                       // bytes per transaction
        }
    }

    public static Mcp2210Chip attach(String serial, String manufacturer, String product, boolean permission) {
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1);
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1);
        UsbInterface hid = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_HID, 0, 0);
        hid.setEndpoints(new Parcelable[] {in, out});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
        configuration.setInterfaces(new Parcelable[] {hid});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/" + serial, 1240, 222, 0, 0, 0,
                manufacturer, product, "1.0", new UsbConfiguration[] {configuration}, serial,
                false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return serial;
                    }
                });
        Mcp2210Chip chip = new Mcp2210Chip(device);
        CHIPS.put(in, chip);
        CHIPS.put(out, chip);
        DEVICES.put(device, chip);
        ((ShadowUsbManager) Shadow.extract(usbManager())).addOrUpdateUsbDevice(device, permission);
        app().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        return chip;
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static UsbManager usbManager() {
        return (UsbManager) app().getSystemService(Context.USB_SERVICE);
    }

    /** The current GPIO output word. */
    public int gpioOutput() {
        return (chipSettings[0][9] & 0xFF) | (chipSettings[0][10] & 0xFF) << 8;
    }

    /** The user answers the last permission request; Android sends the app's PendingIntent with the answer. */
    public void answerPermission(boolean granted) throws PendingIntent.CanceledException {
        if (granted)
            usbManager().grantPermission(device);
        permissionIntent.send(app(), 0, new Intent()
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
    }

    private byte[] answer(byte[] report) {
        byte[] reply = new byte[64];
        reply[0] = report[0];
        byte[] settings = null;
        switch (report[0]) {
            case 0x20: case 0x21: settings = chipSettings[0]; break;
            case 0x40: case 0x41: settings = spiSettings[0]; break;
            case 0x60: case 0x61:
                reply[2] = report[1];
                settings = report[1] == 0x20 ? chipSettings[1] : report[1] == 0x10 ? spiSettings[1] : null;
                break;
        }
        if (settings == null) {
            reply[1] = UNKNOWN_COMMAND;
            return reply;
        }
        int before = gpioOutput();
        if (report[0] == 0x21 || report[0] == 0x40 || report[0] == 0x60)
            System.arraycopy(report, 4, settings, 0, settings.length);
        else
            System.arraycopy(settings, 0, reply, 4, settings.length);
        if (gpioOutput() != before)
            lightsSeen.add(gpioOutput());
        return reply;
    }

    @Implements(UsbDeviceConnection.class)
    public static class Connection extends ShadowUsbDeviceConnection {
        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            Mcp2210Chip chip = CHIPS.get(endpoint);
            if (chip == null)
                return -1;
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                chip.reply = chip.answer(buffer);
            } else {
                if (chip.reply == null)
                    return -1;
                System.arraycopy(chip.reply, 0, buffer, 0, 64);
                chip.reply = null;
            }
            return length;
        }
    }

    @Implements(UsbManager.class)
    public static class Host extends ShadowUsbManager {
        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent pi) {
            Mcp2210Chip chip = DEVICES.get(device);
            chip.permissionRequests++;
            chip.permissionIntent = pi;
        }
    }
}
