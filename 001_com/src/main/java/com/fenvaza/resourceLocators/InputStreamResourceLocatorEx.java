package com.fenvaza.resourceLocators;

import java.io.InputStream;

/**
 * A locator that can open its resource already positioned at a byte offset.
 */
public interface InputStreamResourceLocatorEx extends InputStreamResourceLocator {

	/**
	 * @param initPosInBytes the byte offset the returned stream starts at
	 * @param readLenTarget the number of bytes the caller expects to read in all, -1 when unknown
	 * @return the positioned stream, or null when it can't be opened at that position
	 */
	InputStream seekCurrentInputStream(long initPosInBytes, long readLenTarget) throws Exception;
}
