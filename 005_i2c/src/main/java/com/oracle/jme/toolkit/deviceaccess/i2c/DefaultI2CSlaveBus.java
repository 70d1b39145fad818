/*
 * Simulates an I2C slave bus in memory, where each slave has its own cyclic byte buffer that
 * writes fill and reads drain. Slaves are matched by ID, name, bus number and address. getBuffer
 * creates a slave's buffer on its first read or write, so a read before any write returns 0.
 * Nothing in the class removes a buffer, and initialize and close do nothing. The map is guarded
 * by the bus lock, and each buffer's reads and writes lock that buffer.
 */
package com.oracle.jme.toolkit.deviceaccess.i2c;

import com.oracle.jme.toolkit.deviceaccess.bus.SlaveEventsPanel;
import com.oracle.jme.toolkit.deviceaccess.bus.SlaveIdentifier;

import java.io.IOException;
import java.util.HashMap;

public class DefaultI2CSlaveBus implements I2CSlaveBus {
	
	/**
	 * Keyed by IdentifierWrapper so that separate SlaveIdentifier objects describing the same
	 * slave share one buffer.
	 */
	private HashMap<IdentifierWrapper, CyclicBuffer> buffers = new HashMap<IdentifierWrapper, CyclicBuffer>();
	
	@Override
	public int read(byte[] buffer, int length, SlaveIdentifier identifier) throws IOException {
		return getBuffer(identifier).read(buffer, length);
	}
	
	private CyclicBuffer getBuffer(SlaveIdentifier identifier) {
		IdentifierWrapper w = new IdentifierWrapper(identifier);
		CyclicBuffer buffer = null;
		// The lookup and insertion happen under one lock, so two threads touching a new slave
		// cannot each create and install a different buffer.
		synchronized (this) {
			if((buffer = buffers.get(w)) == null) {
				buffer = new CyclicBuffer();
				buffers.put(w, buffer);
			}
		}
		return buffer;
	}

	@Override
	public void write(byte[] buffer, SlaveIdentifier identifier) throws IOException {
		getBuffer(identifier).write(buffer);
	}
	
	@Override
	public void initialize(SlaveIdentifier identifier) throws IOException {}
	
	@Override
	public void close(SlaveIdentifier identifier) throws IOException {}
	
	@Override
	public SlaveEventsPanel contributeEventsPanel() {
		// This bus shows no sensors, so its panel stays empty.
		return new SlaveEventsPanel() {
			@Override
			public void initialize() {}
		};
	}
	
	private class CyclicBuffer {
		/**
		 * 4,194,304 bytes, allocated in full whenever a slave's buffer is first created.
		 */
		private static final int BUFFER_SIZE = 1024*1024*4;
		
		/**
		 * start is the oldest unread byte and next is the write position; when they are equal,
		 * empty tells an empty buffer from a full one.
		 */
		private int start, next;
		private boolean empty;
		private byte[] buffer;
		
		public CyclicBuffer() {
			start = 0;
			next = 0;
			empty = true;
			buffer = new byte[BUFFER_SIZE];
		}
		
		// Appends data, keeping only the last BUFFER_SIZE bytes; overwritten unread data moves the read position forward.
		public synchronized void write(byte[] data) {
			// Input longer than the buffer keeps only its last buffer.length bytes, so dataStart
			// skips the leading excess.
			int dataStart = 0, size = Math.min(buffer.length, data.length);
			if(data.length > buffer.length)
				dataStart = data.length - buffer.length;
			if(size == 0)
				return;
			if((next+size) > buffer.length) {
				int d1 = buffer.length - next, d2 = size - d1;
				System.arraycopy(data, dataStart, buffer, next, d1);
				System.arraycopy(data, dataStart+d1, buffer, 0, d2);
				// Example with length 8, next=6, start=1 and size 4: d1=2, d2=2, (6+4)%8=2 > 1, so
				// start moves to 2 and the overwritten oldest byte is dropped.
				if(this.start > next || (this.start == next && !empty) || ((next+size)%(buffer.length)) > this.start)
					this.start = (next+size)%(buffer.length);
			}
			else {
				System.arraycopy(data, dataStart, buffer, next, size);
				// Without wrapping, start moves only if unread data lies ahead of next and the
				// write reaches it.
				if((this.start > next || (this.start == next && !empty)) && (next+size) > this.start)
					this.start = (next+size)%(buffer.length);
			}
			this.empty = false;
			this.next = (next+size)%(buffer.length);
		}
		
		private int available() {
			if(empty)
				return 0;
			if(next > start)
				return next-start;
			// Reached when the data wraps or the buffer is full; with next==start this gives
			// buffer.length.
			return buffer.length-start+next;
		}
		
		public synchronized int read(byte[] buf, int length) {
			if(buf == null)
				throw new NullPointerException();
			// Bytes are always copied to buf from index 0, so length only has to fit within buf.
			if((length < 0) || (length > buf.length))
				throw new IndexOutOfBoundsException();
			int av = available(), len = Math.min(length, av);
			if(len == 0)
				return 0;
			if(next > start)
				System.arraycopy(buffer, start, buf, 0, len);
			else {
				// Unread data wraps around the end of the buffer
				int len1 = Math.min(len, buffer.length - start), len2 = len-len1;
				System.arraycopy(buffer, start, buf, 0, len1);
				if(len2 > 0)
					System.arraycopy(buffer, 0, buf, len1, len2);
			}
			start = (start+len)%(buffer.length);
			// The buffer becomes empty only when this read took every available byte.
			empty = len == av;
			return len;
		}
	}
	
	private class IdentifierWrapper {
		
		private SlaveIdentifier identifier;
		
		public IdentifierWrapper(SlaveIdentifier identifier) {
			this.identifier = identifier;
		}
		
		@Override
		public boolean equals(Object obj) {
			if(!(obj instanceof IdentifierWrapper))
				return false;
			return	  identifier.getID() == ((IdentifierWrapper) obj).identifier.getID() &&
					  identifier.getName().equals(((IdentifierWrapper) obj).identifier.getName()) && 
					  identifier.getBusNumber() == ((IdentifierWrapper) obj).identifier.getBusNumber() &&
					  identifier.getAddress() == ((IdentifierWrapper) obj).identifier.getAddress();
		}
		
		@Override
		public int hashCode() {
			// Built from the same four fields that equals compares, so equal wrappers hash alike.
			return (identifier.getID() * 31 * 31 * 31) + 
					(identifier.getName().hashCode() * 31 * 31) + 
					(identifier.getBusNumber() * 31) + 
					identifier.getAddress();
		}
		
	}

}
