package com.fenvaza.util.io;

import java.io.InputStream;

/**
 * Turns a stream of data into another (decrypting, converting a format).
 */
public interface DataTransformer {
	public InputStream transform(InputStream in) throws Exception;
}
