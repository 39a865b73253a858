/*
 * Fans the bytes written to one PipedOutputStream out to several PipedInputStream sinks. It keeps
 * its own list of sinks and uses reflection to point the superclass's private sink field at each
 * sink in turn before delegating a write or close. After a write the field is reset to null.
 */
package com.fenvaza.util;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * A pipe output stream that allows more than one sinks can be connected.
 */
public class MultiPipeOutputStream extends PipedOutputStream{
	/**
	 * Sinks are kept in connect order, and write, flush and close each visit all of them.
	 */
	private ArrayList<PipedInputStream> sinks = new ArrayList<PipedInputStream>();
	public MultiPipeOutputStream(PipedInputStream snk) throws IOException {
		connect(snk);
	}
	
	public MultiPipeOutputStream() {
		super();
	}
	
	public synchronized void connect(PipedInputStream snk) throws IOException {
		sinks.add(snk);
		super.connect(snk);
		// super.connect stores snk in the private sink field. Clearing it lets a later connect of
		// another sink pass the superclass's already-connected check on that field.
		setSink(null);
	}
	
	/**
	 * Relies on the JDK's private field named "sink". A reflection failure is only printed, and
	 * the field keeps its old value.
	 */
	private void setSink(PipedInputStream snk){
		try{
			Field f = PipedOutputStream.class.getDeclaredField("sink");
			f.setAccessible(true);
			f.set(this, snk);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void write(int b) throws IOException {
		// Each sink gets the same bytes in list order. A write to one sink blocks while that
		// sink's buffer is full, which also holds up the sinks after it.
		for (PipedInputStream sink : sinks) {
			setSink(sink);
			super.write(b);
		}
		setSink(null);
	}
	
	public void write(byte b[], int off, int len) throws IOException {
		for (PipedInputStream sink : sinks) {
			setSink(sink);
			super.write(b, off, len);
		}
		setSink(null);
	}
	
	/**
	 * Only wakes readers waiting on each sink, since no data is buffered in this class.
	 */
	public synchronized void flush() throws IOException {
		for (PipedInputStream sink : sinks) {
			synchronized (sink) {
				sink.notifyAll();
			}
		}
	}

	public void close()  throws IOException {
		for (PipedInputStream sink : sinks) {
			setSink(sink);
			super.close();
		}
	}
	
}
