/*
 * Finds attached USB devices that match two vendor/product ID pairs, opens each one and keeps its
 * handles in maps keyed by USB serial number. Callers then pass a serial to read or write SPI and
 * GPIO settings; each accessor answers RET_NOT_READY unless that serial has an Mcp2210Comm, which
 * exists only after a successful open. The light helpers set or clear bits in the GPIO output
 * word, and flashing runs on one Timer per device whose task toggles the flagged pins. A
 * per-serial lock object keeps caller threads and timer threads from interleaving a GPIO
 * read-modify-write. openAllMcp2210 must run before any serial-keyed call, because it creates the
 * lock entries, and synchronizing on a missing one throws NullPointerException.
 */
package com.jalmetro.mcp2210;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class EloMcp2210Api {
	public final int RET_SUCCESS = Constants.SUCCESS.ordinal();
	/**
	 * Returned by the serial-keyed accessors when the device has no Mcp2210Comm, for example while
	 * USB permission is still pending.
	 */
	public final int RET_NOT_READY = -2;

    /**
     * The same action is used for the permission PendingIntent and for the receiver filter, so
     * permission results reach the caller's receiver.
     */
    public final String USB_PERMISSION = "com.microchip.android.USB_PERMISSION";
    public final String USB_PERMISSION_GRANTED = "permission";
    
    public final String USB_DEVICE_ATTACHED = "android.hardware.usb.action.USB_DEVICE_ATTACHED";
    public final String USB_DEVICE_DETACHED = "android.hardware.usb.action.USB_DEVICE_DETACHED";

    /**
     * Every matching device from the last scan, including devices that failed to open or still
     * lack permission.
     */
    private Map<String, UsbDevice> m_mapDev = new LinkedHashMap<String, UsbDevice>();
    private Map<String, MCP2210> m_mapUsb = new LinkedHashMap<String, MCP2210>();
    /**
     * Holds only devices whose open returned SUCCESS; a non-null entry here is the readiness test
     * used throughout.
     */
    private Map<String, Mcp2210Comm> m_mapCom = new LinkedHashMap<String, Mcp2210Comm>();
    /**
     * Nine flags per device, indexed by GPIO pin number; flashTask toggles only the pins whose
     * flag is true.
     */
    public Map<String, AtomicBoolean[]> m_mapFlashFlag = new LinkedHashMap<String, AtomicBoolean[]>();
    /**
     * At most one Timer per device, because startFlash cancels the old one before scheduling a new
     * one.
     */
    public Map<String, Timer> m_mapTimer = new LinkedHashMap<String, Timer>();

    public Map<String, Object> m_mapLock = new LinkedHashMap<String, Object>();
    
    private Activity m_Activity;
    
    class flashTask extends TimerTask {
    	String sn;
    	
    	flashTask(String _sn) {
    		sn = _sn;
    	}
    	
    	/**
    	 * Flipped before it is first used, so the first tick, which runs at delay 0, turns the
    	 * flagged pins off; with a 500 ms period they go off at 0, on at 500 and off at 1000.
    	 */
    	boolean bLightOn = true;
		@Override
		public void run() {
			bLightOn = !bLightOn;
			
			for(int i=0; i<9; i++) {
			// The lock is taken per pin, so another thread may act between two pins but never
			// inside one pin's read-modify-write.
			synchronized (m_mapLock.get(sn)) {
				if(m_mapFlashFlag.get(sn)[i].get()) {

					// Get pin directions
		            int pinDirections = getGpioPinDirection(sn, 0);

					// Get pin output
		            int pinOutput = getGpioPinOutput(sn, 0);

					// Initialize the device length pinDesignations
					ByteBuffer pinDesignations = ByteBuffer.allocate(9);
					
					// Get the pin designations
					getGpioPinDesignations(sn, 0, pinDesignations);
					
					// set pinOutput
					if(bLightOn)
						pinOutput |= (1 << i);
					else
						pinOutput &= ~(1 << i);

					// set direction as output
					pinDirections &= ~(1 << i);
					
					// set pin designations
					pinDesignations.put(i, (byte)0x00);

					// For pin 3 with output 0x001, an on tick writes 0x009 and an off tick writes
					// 0x001, and bit 3 of the direction word is cleared each time.
					setGpioConfig(sn, 0, pinDesignations, pinOutput, pinDirections);
				}
			}
			}
			
		}
    }
    
    /**
     * Only registers the caller's receiver for permission, attach and detach actions; no devices
     * are scanned until openAllMcp2210 runs.
     */
    public EloMcp2210Api(Activity _activity, BroadcastReceiver _usbBroadcastReceiver){
        m_Activity = _activity;
        // register permission, attach and detach events
        IntentFilter filter = new IntentFilter(USB_PERMISSION);
        filter.addAction(USB_DEVICE_DETACHED);
        filter.addAction(USB_DEVICE_ATTACHED);
        m_Activity.registerReceiver(_usbBroadcastReceiver, filter);
    }
        
    public int openAllMcp2210() {
	// Every map is rebuilt from the current USB device list, so timers from an earlier call are
	// cancelled and its handles dropped.
	for(Timer timer : m_mapTimer.values())
		timer.cancel();
	m_mapTimer.clear();
    	m_mapUsb.clear();
    	m_mapCom.clear();
        m_mapDev.clear();
        m_mapFlashFlag.clear();
        m_mapLock.clear();
        
    	UsbManager mUsbManager = (UsbManager)m_Activity.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> listDev = mUsbManager.getDeviceList();
        
    	Set<String> keys = listDev.keySet();
    	for(String key : keys){
    		UsbDevice usbDevice = listDev.get(key);
    		if(isMcp2210(usbDevice)){
    			// The serial is the key everywhere, so a second device reporting the same serial
    			// overwrites the first in m_mapDev.
    			String sn = usbDevice.getSerialNumber();
                m_mapDev.put(sn, usbDevice);
                AtomicBoolean[] flagBool = new AtomicBoolean[9];
                for(int i=0; i<flagBool.length; i++) {
                	flagBool[i] = new AtomicBoolean(false);
                }
                m_mapFlashFlag.put(sn, flagBool);
                m_mapLock.put(sn, new Object());
    			// m_mapCom was cleared above, so this is only hit when a second device reports a
    			// serial already opened in this scan; that device is skipped.
    			if(m_mapCom.get(sn) != null)
    				continue;
    			
    			// After the clears above, an existing object is found only for a repeated serial
    			// whose earlier open failed.
    			if(m_mapUsb.get(sn) == null) {
                	m_mapUsb.put(sn, new MCP2210(m_Activity));
                }
                Constants constant = m_mapUsb.get(sn).open(sn);
    			// Without permission, a request is sent and the device stays out of m_mapCom until
    			// a later openAllMcp2210 opens it.
    			if(constant == Constants.NO_USB_PERMISSION) {
                    PendingIntent mUsbPermissionIntent = PendingIntent.getBroadcast(m_Activity, 0, new Intent(USB_PERMISSION), 0);
                    m_mapUsb.get(sn).requestUsbPermission(mUsbPermissionIntent);	    			
    			}
    			else if(constant == Constants.SUCCESS) {
        			m_mapCom.put(sn, new Mcp2210Comm(m_mapUsb.get(sn)));
    			}
    		}
    	}
    	
    	// Counts the matching devices found, not the ones opened.
    	return m_mapDev.size();
    }
    
    /**
     * Hands out the live internal map, so the next openAllMcp2210 clears what the caller holds.
     */
    public Map getMcp2210Map() {
    	return m_mapDev;
    }
    
    /**
     * Sends the raw buffer through the opened device object and returns its reply, or null when
     * the serial is not ready.
     */
    public ByteBuffer doTransaction(String sn, ByteBuffer _ByteBuffer) {
    	synchronized(m_mapLock.get(sn)) {
	    	if(m_mapCom.get(sn) != null)
	    		return m_mapUsb.get(sn).sendData(_ByteBuffer);
	    	
	    	return null;
    	}
    }
    
    public boolean isMcp2210(UsbDevice usbDevice) {
        int vendorId = usbDevice.getVendorId();
        int productId = usbDevice.getProductId();
        
        if (vendorId == 1240 && productId == 222) {
            return true;
        } else if (vendorId == 1255 && productId == 41221) {
            return true;
        }
        
        return false;
    }
    
    /**
     * Because one task serves all flagged pins, every flashing pin on a device takes the latest
     * period and restarts its phase. nPin must be 0 to 8, and nMilliSec must be positive or
     * scheduleAtFixedRate throws.
     */
    public void startFlash(String sn, int nPin, int nMilliSec) {
    	synchronized (m_mapLock.get(sn)) {
	    	m_mapFlashFlag.get(sn)[nPin].set(true);
	    	
	    	if(m_mapTimer.get(sn) != null){
	    		m_mapTimer.get(sn).cancel();
	    		m_mapTimer.remove(sn);
	    	}
	    	m_mapTimer.put(sn, new Timer());
	    	m_mapTimer.get(sn).scheduleAtFixedRate(new flashTask(sn),0, nMilliSec);    		
    	}
    }
    

    /**
     * The device timer keeps running; later ticks just skip this pin. The final state is written
     * at once: on when bKeepOn is true, otherwise off.
     */
    public void stopFlash(String sn, int pin, boolean bKeepOn) {
    	synchronized (m_mapLock.get(sn)) {
    		m_mapFlashFlag.get(sn)[pin].set(false);
    		
	    	// Get pin directions
	        int pinDirections = getGpioPinDirection(sn, 0);
	
			// Get pin output
	        int pinOutput = getGpioPinOutput(sn, 0);
			
			// Initialize the device length pinDesignations
			ByteBuffer pinDesignations = ByteBuffer.allocate(9);

			// Get the pin designations
			getGpioPinDesignations(sn, 0, pinDesignations);
			
			// set pinOutput
			if(bKeepOn)
				pinOutput |= (1 << pin);
			else
				pinOutput &= ~(1 << pin);
	
			// set direction as output
			pinDirections &= ~(1 << pin);
			
			// set pin designations
			pinDesignations.put(pin, (byte)0x00);
			
			setGpioConfig(sn, 0, pinDesignations, pinOutput, pinDirections);
    	}
    }
    
    /**
     * Counts the device objects created in the last scan, including those still waiting for
     * permission.
     */
    public int getDeviceCount() {
    	return m_mapUsb.size();
    }
    
    public int getSpiMode(String sn, int nIndex) {
    	
		if(m_mapCom.get(sn) != null){
			return m_mapCom.get(sn).getSpiMode(nIndex);
		}
		else {
			return RET_NOT_READY;
		}
    }
    
    public int getGpioPinDesignations(String sn, int nIdx, ByteBuffer _outDesignations) {
    	synchronized (m_mapLock.get(sn)) {
	    	if(m_mapCom.get(sn) != null){
				return m_mapCom.get(sn).getGpPinDesignations(nIdx, _outDesignations);
				
			}
			else {
	            return RET_NOT_READY;
	        }
    	}
    }
    
    public int getGpioPinDirection(String sn, int nIndex) {
    	synchronized (m_mapLock.get(sn)) {
			if(m_mapCom.get(sn) != null) {
				return m_mapCom.get(sn).getDefaultGpioDirection(nIndex);
			}
			else {
				return RET_NOT_READY;
			}
    	}
    }

    public int getGpioPinOutput(String sn, int nIndex) {
    	synchronized (m_mapLock.get(sn)) {
			if(m_mapCom.get(sn) != null) {
				return m_mapCom.get(sn).getDefaultGpioOutput(nIndex);
			}
			else {
				return RET_NOT_READY;
			}
    	}
	}
    public int getSpiCsActiveValue(String sn, int nIndex) {
    	synchronized (m_mapLock.get(sn)) {
			if(m_mapCom.get(sn) != null){
				return m_mapCom.get(sn).getSpiCsActiveValue(nIndex);
			}
			else {
	            return RET_NOT_READY;
	        }
    	}
    }

    public int getSpiCsIdleValue(String sn, int nIndex) {
    	synchronized (m_mapLock.get(sn)) {
			if(m_mapCom.get(sn) != null){
				return m_mapCom.get(sn).getSpiCsIdleValue(nIndex);
			}
			else {
	            return RET_NOT_READY;
	        }
    	}
    }
    
    /**
     * Only the low byte of nSpiMode is passed on.
     */
    public int setSpiMode(String sn, int nIndex, int nSpiMode) {
    	synchronized (m_mapLock.get(sn)) {
			if(m_mapCom.get(sn) != null){
	            return m_mapCom.get(sn).setSpiMode(nIndex, (byte)nSpiMode);
	        }
			else {
				return RET_NOT_READY;
	        }
    	}
    }

    public int setSpiCsValues(String sn, int nIdx, int nIdleValue, int nActiveValue) {
    	synchronized (m_mapLock.get(sn)) {
			if(m_mapCom.get(sn) != null){
	            return m_mapCom.get(sn).setSpiCsValues(nIdx, nIdleValue, nActiveValue);
	        }
			else {
				return RET_NOT_READY;
	        }
    	}
    }
    
    /**
     * The single GPIO writer that flashTask, stopFlash and setLight all go through.
     */
    public int setGpioConfig(String sn, int nIdx, ByteBuffer _deviceLengthPinDesignations, int pinOutputs, int pinDirections) {
    	synchronized (m_mapLock.get(sn)) {
			Mcp2210Comm proc = m_mapCom.get(sn);
	    	if(proc != null) {
				return proc.setGpConfig(nIdx, _deviceLengthPinDesignations, pinOutputs, pinDirections);
			}
			else
				return RET_NOT_READY;
    	}
    }    
    
    /**
     * Each value is a mask in the GPIO output word: RED is bit 0, GREEN bit 7 and BLUE bit 8. NONE
     * is 0, so it changes nothing.
     */
    public enum LightColor {

		NONE(0x0000),
        RED(0x0001),
        GREEN(0x0080),
        BLUE(0x0100),
        ;

        private int color;

        LightColor(int color) {
            this.color = color;
        }

        public int getColor() {
            return color;
        }
    }    
    
    public int setLight(String sn, int nIndex, LightColor _color, boolean bAdd) {
    	// The device lock is held from read to write, so a flash tick cannot write in between.
    	synchronized (m_mapLock.get(sn)) {
	    	// Designations and directions are written back as read, so unlike flashing, this never
	    	// forces a pin to output.
	    	ByteBuffer pinDesignations = ByteBuffer.allocate(9);

	        // Get the pin designations
	        getGpioPinDesignations(sn, nIndex, pinDesignations);

			// Get pin directions
	        int pinDirections = getGpioPinDirection(sn, nIndex);

		    // Get pin output
	        int pinOutput = getGpioPinOutput(sn, nIndex);
			
			// add/sub pinOutput
			if(bAdd)
				pinOutput |= _color.getColor();
			else
				pinOutput &= (~_color.getColor());
	        
	        // Set the GPIO values
	        return setGpioConfig(sn, nIndex, pinDesignations, pinOutput, pinDirections);
    	}
    }

    /**
     * Takes no lock of its own and reads the output word once. It is true if any bit of the mask
     * is set, so NONE always gives false.
     */
    public boolean getLight(String sn, int nIndex, LightColor _color) {
    	// Get pin output
        int pinOutput = getGpioPinOutput(sn, nIndex);
		
    	return (pinOutput & _color.getColor()) != 0;
    }

}
