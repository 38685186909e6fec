package com.jalmetro.library;

/**
 * Implemented by the caller of EloPeripheralManager; gets the events that it forwards between
 * OnResume and OnPause.
 */
public interface EloPeripheralEventListener {
    /** A barcode-reader event: state 1 connected, 2 disconnected, 4 data received with the data. */
    void onEvent(int state, String data);

    /** A GPIO event: the pin number (1, 2 or 10) and its new state. */
    void onEvent(int pin, int state);
}
