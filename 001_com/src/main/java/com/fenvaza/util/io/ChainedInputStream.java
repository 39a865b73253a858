package com.fenvaza.util.io;

import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.Arrays;
import java.util.Collections;

/**
 * Reads the given streams one after the other as one stream; each is closed once it is used up.
 */
public class ChainedInputStream extends SequenceInputStream {

	public ChainedInputStream(InputStream[] streams) {
		super(Collections.enumeration(Arrays.asList(streams)));
	}
}
