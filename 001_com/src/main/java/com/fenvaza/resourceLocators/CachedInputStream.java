/*
 * Copies every byte read through the wrapped stream into a uniquely named in-progress file beside
 * the target, then on close checks that copy and moves it into place as the cache file. The read
 * methods send data to the file that getCacheOut opens on the first non-empty read. close shuts
 * the wrapped stream, then closeCacheOut verifies the copy with the ResultVerifier, settles it
 * against any existing target, and moves it. Any exception during a read deletes the in-progress
 * file and sets cachingStopped, so the rest of the stream is passed through uncached.
 */
package com.fenvaza.resourceLocators;

import com.fenvaza.util.MD5Sum;
import com.fenvaza.util.PCNGUtil;
import com.fenvaza.util.io.WrappedInputStream;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public class CachedInputStream extends WrappedInputStream {
    private static final Logger logger = Logger.getLogger(CachedInputStream.class);

    /**
     * Shared by all instances; it is bumped only inside the synchronized nextCachedFileCounter, so
     * two streams in one JVM never get the same in-progress name, even in the same millisecond.
     */
    private static long cached_file_counter = 0;


    private File cacheTargetFile;
    private ResultVerifier resultVerifier;
    private String streamDescription;
    private FileOutputStream fos;
    private boolean cachingStopped;
    private File cacheInProgressFile;

    public CachedInputStream(
            InputStream originalStream,
            final String streamDescription,
            File cacheTargetFile,
            final String md5sum) {
        // The default verifier accepts a file only if its MD5Sum.getFileMD5Sum value equals the
        // given md5sum string. Any failure while hashing is rethrown as an IOException.
        this(originalStream, streamDescription, cacheTargetFile, new ResultVerifier() {
            @Override
            public boolean verify(File f) throws IOException {
                try {
                    return md5sum.equals(MD5Sum.getFileMD5Sum(f));
                } catch (Exception e) {
                    throw new IOException(e);
                }
            }
        });
    }

    public CachedInputStream(
            InputStream originalStream,
            String streamDescription,
            File cacheTargetFile,
            ResultVerifier resultVerifier) {
        super(originalStream);
        this.streamDescription = streamDescription;
        this.cacheTargetFile = cacheTargetFile;
        this.resultVerifier = resultVerifier;
    }

    private static String getProcessId() {
        // Read from the PARENT_ID system property and used only in the in-progress file name, so
        // writers in different processes avoid clashing.
        return System.getProperty("PARENT_ID", "NoProcessID");
    }

    private static synchronized long nextCachedFileCounter() {
        return cached_file_counter++;
    }

    private OutputStream getCacheOut() throws FileNotFoundException {
        if (fos == null) {
            // For target /c/a.wav this gives /c/a.wav.cache.in.progress.0.pid.NoProcessID.
            // followed by the current millis. The counter, process id and time together keep
            // concurrent writers apart.
            cacheInProgressFile =
                    new File(cacheTargetFile.getAbsolutePath() +
                            ".cache.in.progress." +
                            nextCachedFileCounter() +
                            ".pid." + getProcessId() +
                            "." + System.currentTimeMillis());
            // The target's directory may not exist yet on the first download.
            cacheInProgressFile.getParentFile().mkdirs();
            fos = new FileOutputStream(cacheInProgressFile);
            logger.debug("Opening caching-in-progress file of " + cacheInProgressFile.getAbsolutePath() + " for " + cacheTargetFile + " ...");
        }
        return fos;
    }


    @Override
    public void close() throws IOException {
        // The wrapped stream is closed first; the cache is finalized only if that close returns
        // normally.
        super.close();
        closeCacheOut();
    }

    private boolean compareMD5Sum(File f) throws IOException {
        return resultVerifier.verify(f);
    }


    private void closeCacheOut() throws IOException {
        if (fos != null) {

            logger.debug("Closing in-progress cache file " + cacheInProgressFile.getAbsolutePath() + " ...");
            fos.close();
            fos = null;
            // Set so that a read after close cannot open a fresh in-progress file.
            cachingStopped = true;


            // A copy that fails verification is deleted, and the close fails with an IOException
            // carrying the copy's own md5 sum.
            if (!compareMD5Sum(cacheInProgressFile)) {
                String msg = "Hmm, md5summ from server is not empty, but it's diff from what we JUST obtained from stream for " + cacheTargetFile +
                        ". The stream was " + streamDescription + ". The just obtained MD5sum is " +
                        MD5Sum.getFileMD5Sum(cacheInProgressFile);
                PCNGUtil.warn(msg);
                closeCacheOutOnException();
                throw new IOException(msg);
            }


            if (cacheTargetFile == null) {
                throw new RuntimeException("Wierd. This shouldn't happen.");
            }


            // Another writer may have finished first. A valid existing target is kept and this
            // copy is dropped. An invalid one is deleted so the move can replace it, and a failed
            // delete only logs a warning.
            if (cacheTargetFile.exists()) {
                if (compareMD5Sum(cacheTargetFile)) {
                    PCNGUtil.warn("Target local cache already existed and it has the right md5sum. I'll delete my cache at: " +
                            cacheInProgressFile.getAbsolutePath());
                    MD5Sum.clearCache(cacheInProgressFile);
                    cacheInProgressFile.delete();
                    return;
                } else {
                    PCNGUtil.warn("A local cache has invalid md5sum. Delete it: " + cacheTargetFile.getAbsolutePath());
                    MD5Sum.clearCache(cacheTargetFile);
                    if (!cacheTargetFile.delete()) {
                        PCNGUtil.warn("Hmm, local cache has invalid md5sum, but I am not able to delete it: " + cacheTargetFile.getAbsolutePath());
                    }
                }
            }


            logger.debug("Great, renaming " + cacheInProgressFile.getAbsolutePath() + " to the real cache file: " + cacheTargetFile.getAbsolutePath());

            try {
                // When moveFile returns false, the in-progress file is deleted and close still
                // returns normally, leaving no cache.
                if (PCNGUtil.moveFile(cacheInProgressFile, cacheTargetFile)) {
                    logger.debug("Great, rename in-progress cache to target cache file at: " + cacheTargetFile.getAbsolutePath());
                    if (!compareMD5Sum(cacheTargetFile)) {
                        PCNGUtil.warn("Hmm, md5sum is different for " + cacheTargetFile.getAbsolutePath());
                    }

                } else {
                    PCNGUtil.warn("Hmm, failed to rename in-progress cache " + cacheInProgressFile.getAbsolutePath() + " to target cache: " + cacheTargetFile.getAbsolutePath());
                    logger.debug("Delete the in-progress cache " + cacheInProgressFile.getAbsolutePath());
                    cacheInProgressFile.delete();
                }
            } catch (Exception e) {
                throw new IOException(e);
            }

            // clean up the cached md5 sums of both files
            MD5Sum.clearCache(cacheTargetFile);
            MD5Sum.clearCache(cacheInProgressFile);
        }
    }

    /**
     * Safe to call after closeCacheOut or more than once, because each step checks for null first.
     */
    private void closeCacheOutOnException() throws IOException {
        if (fos != null) {
            fos.close();
            fos = null;
        }
        cachingStopped = true;
        if (cacheInProgressFile != null) {
            cacheInProgressFile.delete();
            MD5Sum.clearCache(cacheInProgressFile);
        }
    }


    @Override
    public int read() throws IOException {
        try {
            int i = super.read();
            // -1 marks end of stream and must not be written as a byte.
            if (!cachingStopped && i >= 0) {
                getCacheOut().write(i);
            }
            return i;
        } catch (Exception ex) {
            closeCacheOutOnException();
            throw new IOException(ex);
        }
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        try {
            len = super.read(b, off, len);
            // Only a positive count is written; -1 at end of stream and 0 both write nothing.
            if (!cachingStopped && len > 0) {
                getCacheOut().write(b, off, len);
            }
            return len;
        } catch (Exception ex) {
            closeCacheOutOnException();
            throw new IOException(ex);
        }
    }

    /**
     * Decides whether a finished file is acceptable; it is applied to the in-progress copy, to an
     * existing target, and to the target after the move.
     */
    public interface ResultVerifier {
        boolean verify(File f) throws IOException;
    }
}
