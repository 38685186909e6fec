package com.jalmetro.mcp2210;

/**
 * Results of the MCP2210 calls. Mcp2210Comm returns them as ordinals, so SUCCESS stays first.
 */
public enum Constants {
    SUCCESS,
    NO_USB_PERMISSION,
    DEVICE_NOT_FOUND,
    OPEN_FAILED,
    NO_RESPONSE,
    COMMAND_FAILED,
}
