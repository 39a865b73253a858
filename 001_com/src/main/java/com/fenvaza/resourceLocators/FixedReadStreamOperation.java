/*
 * Replays a run of equal-sized reads so that a freshly opened stream reaches the offset an earlier
 * stream had reached. The constructor counts the first read, and increaseReadCount adds each
 * further read of the same length. getLengthInBytes reports the resulting offset. rePositionStream
 * consumes exactly that many bytes and fails if the stream ends early.
 */
package com.fenvaza.resourceLocators;

import java.io.InputStream;

import org.apache.log4j.Logger;

class FixedReadStreamOperation implements StreamOperation {
    private static final Logger logger = Logger.getLogger(FixedReadStreamOperation.class);

    private int readLen;
    private long readCount;

    public FixedReadStreamOperation(int readLen) {
        this.readLen = readLen;
        increaseReadCount();
    }

    @Override
    public void rePositionStream(InputStream stream) throws Exception {
        logger.info("Redo " + this);
        // readCount is a long, so the product is computed in long. For example, readLen 4096 and
        // readCount 3 give 12288 bytes to skip.
        long totalExpectedLen = readLen * readCount;
        long totalLen = 0;
        byte[] buf = new byte[readLen];
        while (totalLen < totalExpectedLen) {
            long left = totalExpectedLen - totalLen;

            // The buffer shrinks for the last chunk so the stream is never read past the target.
            // Reads shorter than requested simply loop again.
            if (left < buf.length) {
                buf = new byte[(int) left];
            }
            int n = stream.read(buf);
            // end of stream: stop and let the length check report it
            if (n < 0) {
                break;
            }
            totalLen += n;
        }

        if (totalLen != totalExpectedLen) {
            throw new Failed2RePositionStreamException("Hmm, read unexpected length. expect: " + totalExpectedLen + ", read " + totalLen);
        }
    }

    public int getReadLen() {
        return readLen;
    }

    public void increaseReadCount() {
        readCount++;
    }

    @Override
    public String toString() {
        if (readCount == 1) {
            return "Read " + readLen + " bytes";
        } else {
            return "Read " + readLen + " bytes " + readCount + " times";
        }
    }

    @Override
    public long getLengthInBytes() {
        return readCount * readLen;
    }

}
