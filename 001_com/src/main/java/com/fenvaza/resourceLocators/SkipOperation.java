package com.fenvaza.resourceLocators;

import java.io.InputStream;

import org.apache.log4j.Logger;

/**
 * A recorded skip. Replaying calls skip until the same count is skipped or a call skips nothing,
 * and its full count is added to the position.
 */
class SkipOperation implements StreamOperation {
	private static final Logger logger = Logger.getLogger(SkipOperation.class);
	private long skipedBytes;

	public SkipOperation(long skipedBytes) {
		this.skipedBytes = skipedBytes;
	}

	public void rePositionStream(InputStream stream) throws Exception {
		logger.debug("Re-skip " + skipedBytes + " bytes...");
		long left = skipedBytes;
		while (left > 0) {
			long skipped = stream.skip(left);
			if (skipped <= 0) {
				break;
			}
			left -= skipped;
		}
	}

	public long getLengthInBytes() {
		return this.skipedBytes;
	}
}
