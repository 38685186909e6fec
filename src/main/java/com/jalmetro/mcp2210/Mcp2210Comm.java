package com.jalmetro.mcp2210;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The MCP2210 commands as its datasheet gives them. nIdx picks the settings: 0 the chip's current
 * (volatile) settings, 1 its power-up (NVRAM) settings. Statuses are Constants ordinals; the getters
 * of a single value return -1 when the chip gives no settings.
 */
public class Mcp2210Comm {
    private static final byte SET_CHIP_SETTINGS = 0x21;
    private static final byte GET_CHIP_SETTINGS = 0x20;
    private static final byte SET_SPI_SETTINGS = 0x40;
    private static final byte GET_SPI_SETTINGS = 0x41;
    private static final byte WRITE_NVRAM = 0x60;
    private static final byte READ_NVRAM = 0x61;
    private static final byte NVRAM_SPI_SETTINGS = 0x10;
    private static final byte NVRAM_CHIP_SETTINGS = 0x20;

    // Chip settings: bytes 4-12 GP0-GP8 designations, 13-14 GPIO output, 15-16 GPIO direction, up to
    // 18 the NVRAM access control.
    private static final int GP_DESIGNATIONS = 4;
    private static final int GPIO_OUTPUT = 13;
    private static final int GPIO_DIRECTION = 15;
    private static final int CHIP_SETTINGS_END = 19;
    // SPI settings: bytes 8-9 idle and 10-11 active chip-select values, 20 the SPI mode.
    private static final int SPI_CS_IDLE = 8;
    private static final int SPI_CS_ACTIVE = 10;
    private static final int SPI_MODE = 20;
    private static final int SPI_SETTINGS_END = 21;

    private final MCP2210 mDevice;
    // The status of the last report sent.
    private int mStatus;

    public Mcp2210Comm(MCP2210 device) {
        mDevice = device;
    }

    /**
     * Reads the chip or SPI settings and returns them as the matching set report, or null when the
     * chip does not answer or reports a non-zero status.
     */
    private ByteBuffer readSettings(int nIdx, boolean spi) {
        ByteBuffer reply = send(report(nIdx == 0 ? (spi ? GET_SPI_SETTINGS : GET_CHIP_SETTINGS) : READ_NVRAM, nIdx, spi));
        if (reply == null)
            return null;

        ByteBuffer settings = report(nIdx == 0 ? (spi ? SET_SPI_SETTINGS : SET_CHIP_SETTINGS) : WRITE_NVRAM, nIdx, spi);
        for (int i = 4; i < (spi ? SPI_SETTINGS_END : CHIP_SETTINGS_END); i++)
            settings.put(i, reply.get(i));
        return settings;
    }

    private static ByteBuffer report(byte command, int nIdx, boolean spi) {
        ByteBuffer report = ByteBuffer.allocate(MCP2210.REPORT_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        report.put(0, command);
        if (nIdx != 0)
            report.put(1, spi ? NVRAM_SPI_SETTINGS : NVRAM_CHIP_SETTINGS);
        return report;
    }

    // Returns the reply, or null when the chip does not answer or reports a non-zero status.
    private ByteBuffer send(ByteBuffer report) {
        ByteBuffer reply = mDevice.sendData(report);
        Constants status = reply == null ? Constants.NO_RESPONSE : reply.get(1) == 0 ? Constants.SUCCESS : Constants.COMMAND_FAILED;
        mStatus = status.ordinal();
        return status == Constants.SUCCESS ? reply : null;
    }

    private int writeSettings(ByteBuffer settings) {
        if (settings != null)
            send(settings);
        return mStatus;
    }

    private int readWord(int nIdx, boolean spi, int offset) {
        ByteBuffer settings = readSettings(nIdx, spi);
        return settings == null ? -1 : settings.getShort(offset) & 0xFFFF;
    }

    public int getGpPinDesignations(int nIdx, ByteBuffer outDesignations) {
        ByteBuffer settings = readSettings(nIdx, false);
        if (settings != null) {
            for (int i = 0; i < 9; i++)
                outDesignations.put(i, settings.get(GP_DESIGNATIONS + i));
        }
        return mStatus;
    }

    public int getDefaultGpioDirection(int nIdx) {
        return readWord(nIdx, false, GPIO_DIRECTION);
    }

    public int getDefaultGpioOutput(int nIdx) {
        return readWord(nIdx, false, GPIO_OUTPUT);
    }

    public int setGpConfig(int nIdx, ByteBuffer designations, int pinOutputs, int pinDirections) {
        ByteBuffer settings = readSettings(nIdx, false);
        if (settings != null) {
            for (int i = 0; i < 9; i++)
                settings.put(GP_DESIGNATIONS + i, designations.get(i));
            settings.putShort(GPIO_OUTPUT, (short) pinOutputs);
            settings.putShort(GPIO_DIRECTION, (short) pinDirections);
        }
        return writeSettings(settings);
    }

    public int getSpiMode(int nIdx) {
        ByteBuffer settings = readSettings(nIdx, true);
        return settings == null ? -1 : settings.get(SPI_MODE);
    }

    public int getSpiCsIdleValue(int nIdx) {
        return readWord(nIdx, true, SPI_CS_IDLE);
    }

    public int getSpiCsActiveValue(int nIdx) {
        return readWord(nIdx, true, SPI_CS_ACTIVE);
    }

    public int setSpiMode(int nIdx, byte spiMode) {
        ByteBuffer settings = readSettings(nIdx, true);
        if (settings != null)
            settings.put(SPI_MODE, spiMode);
        return writeSettings(settings);
    }

    public int setSpiCsValues(int nIdx, int idleValue, int activeValue) {
        ByteBuffer settings = readSettings(nIdx, true);
        if (settings != null) {
            settings.putShort(SPI_CS_IDLE, (short) idleValue);
            settings.putShort(SPI_CS_ACTIVE, (short) activeValue);
        }
        return writeSettings(settings);
    }
}
