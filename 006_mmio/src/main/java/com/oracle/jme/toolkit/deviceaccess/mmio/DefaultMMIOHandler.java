/*
 * Simulates memory-mapped I/O for a test device, a watchdog log region and a real-time clock by
 * backing three address ranges with a MemoryPool. Reads of the RTC date and time registers are
 * built from the current system clock in BCD instead of coming from the pool, while other reads
 * and every write use the pool. Each write notifies the registered MMIONotifier, and a one-byte
 * write to the trigger register also fires a device event. A self-rescheduling timer reports both
 * RTC registers as changed about once a second whenever a notifier is set.
 */
package com.oracle.jme.toolkit.deviceaccess.mmio;

import com.sun.impngemulator.mmio.MemoryPool;

import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class DefaultMMIOHandler implements MMIOHandler {
	
	// Our very simple test device and our very single device event
	private static final int TEST_DEVICE_START_ADDRESS = 0x2001FE00;
	private static final int TEST_DEVICE_END_ADDRESS = TEST_DEVICE_START_ADDRESS + 0x134;
	/**
	 * Works out to 0x134, so the region covers the trigger register at offset 0x130.
	 */
	private static final int TEST_DEVICE_SIZE = TEST_DEVICE_END_ADDRESS - TEST_DEVICE_START_ADDRESS;
	private static final int TEST_DEVICE_ID = 10;
	private static final int EVENT_TRIGGER_REG_ADDRESS = TEST_DEVICE_START_ADDRESS + 0x130;
	private static final int EVENT_TRIGGER_REG_SIZE = 1;
	private static final int EVENT_TRIGGER_EVENT_ID = 1;
	private static final int BIG_ENDIAN_DEVICE_ID = 1003;
	
	// ImpNG WDOG Device
	private static final int WDOGLOG_DEVICE_ID = 1001;
	private static final int WDOGLOG_DEVICE_START_ADDRESS = 0x300;
	private static final int WDOGLOG_DEVICE_SIZE = 0x10000;
	
	// ImpNG RTC Device
	private static final int RTC_DEVICE_ID = 999;
	private static final int RTC_START_ADDRESS = 0x40002800;
	private static final int RTC_END_ADDRESS = RTC_START_ADDRESS + 0x28;
	private static final int RTC_SIZE = RTC_END_ADDRESS - RTC_START_ADDRESS;
	private static final int RTC_DR_REG_ADDRESS = RTC_START_ADDRESS + 0x4;
	private static final int RTC_DR_REG_SIZE = 4;
	private static final int RTC_TR_REG_ADDRESS = RTC_START_ADDRESS + 0x0;
	private static final int RTC_TR_REG_SIZE = 4;
	
	/**
	 * The time mask keeps bits 0-6 of each of the three low bytes; the date mask keeps bits 0-5 of
	 * the low byte, both bytes above it, and drops the top byte.
	 */
	private static final int RTC_TR_RESERVED_MASK = 0x7f7f7f;
	private static final int RTC_DR_RESERVED_MASK = 0xffff3f;
	
	private static final byte RTC_H12_AM = 0x0;
	private static final byte RTC_H12_PM = 0x40;
	
    private MemoryPool memoryPool;
    private MMIONotifier mmioNotifier;
    private Timer rtcTimer;
    public DefaultMMIOHandler() {
        memoryPool = new MemoryPool();
        memoryPool.addRegion(TEST_DEVICE_START_ADDRESS, TEST_DEVICE_SIZE);
        memoryPool.addRegion(WDOGLOG_DEVICE_START_ADDRESS, WDOGLOG_DEVICE_SIZE);
        memoryPool.addRegion(RTC_START_ADDRESS, RTC_SIZE);
        rtcTimer = new Timer();
        // The first tick comes after 1000 ms, and each task schedules the next one on the same
        // Timer.
        rtcTimer.schedule(new RtcTimerTask(),1000);
    }
    
    public void initialize(int size) {}
    
    public void finalize(int baseAddress) {}
	
    public byte[] getRawMemory(int address, int length) {
    	// Only an exact address and 4-byte length match is computed from the clock; any other read
    	// here falls through to the pool.
    	if (address == RTC_DR_REG_ADDRESS && length == RTC_DR_REG_SIZE) {	
    		return toBytes(getDateReg());
    	}
    	else if (address == RTC_TR_REG_ADDRESS && length == RTC_TR_REG_SIZE) {
    		return toBytes(getTimeReg());
    	}
    	else {
    		return memoryPool.getData(address, length);
    	}
    }
    
    
    public void setRawMemory(int address, byte[] value) {
    	memoryPool.setData(address, value);
    	
    	// Support for our registered devices
    	if (mmioNotifier != null) {
    		// Fired after the pool update, so a listener reading back sees the new bytes.
    		mmioNotifier.fireValueChanged(address, value.length);
    	}
    	
    	// Support for our one test device event
    	if (address == EVENT_TRIGGER_REG_ADDRESS && value.length == EVENT_TRIGGER_REG_SIZE) {
    		// The event is reported under BIG_ENDIAN_DEVICE_ID, not TEST_DEVICE_ID.
    		dispatchDeviceEvent(BIG_ENDIAN_DEVICE_ID, EVENT_TRIGGER_REG_ADDRESS, EVENT_TRIGGER_EVENT_ID);
    	}
    }
    
    public void setMMIONotifier(MMIONotifier mmioNotifier) {
    	this.mmioNotifier = mmioNotifier;
    }
    
    public byte[] littleEndianToMixedEndian(int wordLength, byte[] value) 
    	throws UnsupportedOperationException {
    	throw new UnsupportedOperationException();
   	}
    
    public byte[] mixedEndianToLittleEndian(int machineWordSize, byte[] value) 
    	throws UnsupportedOperationException {
    	throw new UnsupportedOperationException();
    }

    
    // Support for our device events
    private void dispatchDeviceEvent(int deviceId, int address, int event) {
    	if (mmioNotifier != null) {
    		mmioNotifier.fireMMIOEvent(deviceId, address, event);
    	}
    }
    
    private int getDateReg() {
    	int reg = 0;
    	Calendar c = Calendar.getInstance();
    	c.setTime(new Date());
    	// Month index 2, day 15 and DAY_OF_WEEK 6 give 0x03, 0x15 and 5<<13 = 0xA000, so bits 8-15
    	// read 0xA3 and the low byte 0x15.
    	reg = (byteToBCD((byte)(c.get(Calendar.YEAR) - 2000)) << 16) |
    		(byteToBCD((byte)(c.get(Calendar.MONTH)+1)) << 8) |
    		 byteToBCD((byte)(c.get(Calendar.DATE))) | 
    		((c.get(Calendar.DAY_OF_WEEK)-1)<< 13);
    	
    	return reg & RTC_DR_RESERVED_MASK;
    }

    private int getTimeReg(){
	    int reg = 0;
	    
	    Calendar c = Calendar.getInstance();
	    c.setTime(new Date());
	    // HOUR runs 0-11; the PM flag 0x40 shifted by 16 lands in bit 22, which the mask keeps.
	    // For 3:07:09 PM the result is 0x430709.
	    reg =  (byteToBCD((byte)c.get(Calendar.HOUR)) << 16) |
	    	(byteToBCD((byte)c.get(Calendar.MINUTE))<<8) |
	    	(byteToBCD((byte)c.get(Calendar.SECOND))) | 
	    	(c.get(Calendar.AM_PM) == Calendar.AM ? RTC_H12_AM : RTC_H12_PM) << 16;
	    
	    return reg & RTC_TR_RESERVED_MASK;
	
	}
	
    /**
     * Repeated subtraction puts the tens digit in the high nibble, so 59 becomes 0x59.
     */
    private byte byteToBCD(byte b){
	    int high, low;
	    low = b;
	    high = 0;
	    while(low >= 10){
	         high++;
	         low -=10;
	    }
	    return (byte)((high << 4) | low);
    }
    
    private static byte[] toBytes(int i)
    {
      byte[] result = new byte[4];

      // Least significant byte first, so 0x430709 becomes {0x09, 0x07, 0x43, 0x00}.
      result[3] = (byte) (i >> 24 & 0xFF);
      result[2] = (byte) (i >> 16 & 0xFF);
      result[1] = (byte) (i >> 8 & 0xFF);
      result[0] = (byte) (i >> 0 & 0xFF);
      return result;
    }
    private class RtcTimerTask extends TimerTask {
    	public void run() {
    		// Only addresses and sizes are reported; listeners must read the registers to get the
    		// fresh clock values.
    		if (mmioNotifier != null) {
        		mmioNotifier.fireValueChanged(RTC_DR_REG_ADDRESS, RTC_DR_REG_SIZE);
        		mmioNotifier.fireValueChanged(RTC_TR_REG_ADDRESS, RTC_TR_REG_SIZE);
        	}
    		rtcTimer.schedule(new RtcTimerTask(),1000);
    	}
    }
}
