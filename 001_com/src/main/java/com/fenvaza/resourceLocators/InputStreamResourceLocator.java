package com.fenvaza.resourceLocators;

import java.io.InputStream;

/**
 * A resource that can be (re)opened as a stream, e.g. by ReliableInputStream after a failure.
 */
public interface InputStreamResourceLocator {

	/**
	 * Opens a new stream at the start of the resource.
	 */
	InputStream seekCurrentInputStream() throws Exception;

	String getDescriptiveFileName();
}
