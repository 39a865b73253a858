package com.fenvaza.util.io;

import java.io.OutputStream;

/**
 * A block of data of a known size that can be written out.
 */
public interface DataProvider {
	public void save(OutputStream out) throws Exception;

	public long getSize() throws Exception;
}
