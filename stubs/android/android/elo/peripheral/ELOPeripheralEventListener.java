package android.elo.peripheral;

/**
 * Stand-in for the listener base class of the device's "elo" system service: the service calls it
 * on barcode-reader and GPIO state changes.
 */
public abstract class ELOPeripheralEventListener {
    public abstract void onBCR_StateChange(int state, String data);

    public abstract void onGPIO_StateChange(int state, String data);
}
