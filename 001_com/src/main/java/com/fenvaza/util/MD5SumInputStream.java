/*
 * Computes an MD5 digest of the data passing through a wrapped input stream. Both read overloads
 * forward to the wrapped stream and feed only the bytes it actually returned into one
 * MessageDigest, so the sum covers exactly what the caller read.
 */
package com.fenvaza.util;

import com.fenvaza.util.io.WrappedInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Calculate md5sum while reading input stream
 *
 */
public class MD5SumInputStream extends WrappedInputStream {

    private MessageDigest md;

    public MD5SumInputStream(InputStream originalStream) throws NoSuchAlgorithmException {
        super(originalStream);
        md = MD5Sum.create();
    }

    @Override
    public int read() throws IOException {
        int ans = super.read();
        // -1 marks the end of the stream and is not data
        if (ans >= 0) {
            md.update((byte) ans);
        }
        return ans;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int i = super.read(b, off, len);
        // A count of 0 or -1 (end of stream) adds nothing, and only the first i bytes from off
        // hold new data.
        if (i > 0) {
            md.update(b, off, i);
        }
        return i;
    }

    /**
     * MessageDigest.digest() also resets the digest, so a second call returns the sum of bytes
     * read after the first call, not of the whole stream.
     */
    public String getMD5Sum() {
        return MD5Sum.hexDigits(md.digest());
    }
}
