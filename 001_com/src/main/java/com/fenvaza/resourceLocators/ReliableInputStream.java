/*
 * Wraps a stream obtained from a locator and retries reads, skips and availability checks over a
 * bounded number of attempts. Reads and skips are recorded as stream operations, and the sum of
 * their lengths gives the logical position. When the underlying stream fails, it is drained and
 * closed, and a new one is requested. If the locator supports it, the new stream starts already
 * positioned; otherwise it starts from the beginning and the recorded operations are replayed to
 * reach the same place. The constructor sets the attempt count from configuration, and
 * retryInterval spaces out failed attempts to open a stream.
 */
package com.fenvaza.resourceLocators;

import com.fenvaza.util.PCNGConfig;
import com.fenvaza.util.PCNGUtil;
import com.fenvaza.util.io.NullOutputStream;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class ReliableInputStream extends InputStream {
	private static final Logger logger = Logger
	.getLogger(ReliableInputStream.class);
	/**
	 * Number of attempts each public operation makes; the setter forces it to at least 1.
	 */
	private int lpWaitCount;
	private InputStreamResourceLocator locator;
	private InputStream currentSource;
	/**
	 * History whose summed lengths is the logical position; addReadStreamOp merges consecutive
	 * reads of equal length into one entry.
	 */
	private ArrayList<StreamOperation> pastOperations = new ArrayList<StreamOperation>();
	/**
	 * Milliseconds slept after a failed attempt to obtain a stream, but only when lpWaitCount is
	 * above 1.
	 */
	private long retryInterval = 60000;
	private long totalBytesRead;
	/**
	 * -1 means unknown; when above 500, read treats an end of stream reached more than 500 bytes
	 * short of this total as a failure.
	 */
	private long expectedTotalBytesRead = -1;
	/**
	 * Passed as the read length target when a positioned stream is requested; it stays -1 unless
	 * singleReadThenClose sets it.
	 */
	private long expectedMaxReadLenTarget = -1;


	/**
	 * One attempt when either the back-end or front-end function is enabled in configuration,
	 * otherwise five.
	 */
	protected ReliableInputStream() {
		if (PCNGConfig.getInstance().isBackEndFunctionEnabled()
				|| PCNGConfig.getInstance().isFrontEndFunctionEnabled()) {
			setLpWaitCount(1);
		} else {
			setLpWaitCount(5);
		}
	}


	public ReliableInputStream(String relativePath) throws IOException {
		this(new InputStreamResourceLocatorImpl(relativePath, null));
	}

	public ReliableInputStream(InputStreamResourceLocator locator) {
		this();
		this.locator = locator;
	}


	/**
	 * Only the last iteration lets seekIfEmpty throw; earlier attempts swallow errors and may
	 * sleep between tries.
	 */
	protected InputStream seekTillNonEmptyStream() throws Exception {
		for (int i = 0; i < lpWaitCount; ++i) {
			this.seekIfEmpty(i >= lpWaitCount - 1);
			if (currentSource != null) {
				return currentSource;
			}
		}

		throw new IOException(
		"Unable to obtain a good stream after too many tries.");

	}


	protected InputStream getRawStream() throws Exception {
		return this.locator.seekCurrentInputStream();
	}


	/**
	 * Returns null when the locator cannot position a stream, so seekIfEmpty falls back to a fresh
	 * stream and replays operations.
	 */
	protected InputStream getRawStream(long initPosInBytes, long readLenTarget)
	throws Exception {
		if (this.locator instanceof InputStreamResourceLocatorEx) {
			return ((InputStreamResourceLocatorEx) locator)
			.seekCurrentInputStream(initPosInBytes, readLenTarget);
		} else {
			logger.warn("Unable to obtain an already positioned stream. Locator "
					+ locator
					+ " is not an instance of InputStreamResourceLocatorEx");
			return null;
		}
	}

	/**
	 * For example, three merged 100-byte reads followed by a 50-byte skip give a position of 350.
	 */
	protected long getCurPosition() {
		long pos = 0;
		for (StreamOperation streamOp : this.pastOperations) {
			pos += streamOp.getLengthInBytes();
		}
		return pos;
	}


	/**
	 * Sets both expected totals to the buffer length, so for buffers over 500 bytes an end more
	 * than 500 bytes short raises an error instead of returning a partial count. Loops until the
	 * buffer is full or a read returns 0 or -1, closes, and returns the bytes filled.
	 */
	public long singleReadThenClose(byte[] buf) throws Exception {
		this.expectedTotalBytesRead = this.expectedMaxReadLenTarget = buf.length;
		int lenAlreadyRead = 0;
		while (lenAlreadyRead < buf.length) {
			int len2Read = buf.length - lenAlreadyRead, lenRead;
			lenRead = this.read(buf, lenAlreadyRead, len2Read);
			if (lenRead > 0) {
				lenAlreadyRead += lenRead;
			} else {
				break;
			}
		}
		this.close();

		return lenAlreadyRead;
	}

	private String getCurrentDescirptiveName() {
		if (this.locator != null) {
			return this.locator.getDescriptiveFileName();
		}
		return "null locator";
	}


	/**
	 * Does nothing while a stream is open. exceptionOut is true on the last attempt, so errors
	 * propagate only then; FileNotFoundException always propagates. A positioned stream, or a
	 * fresh stream at position 0, needs no replay; otherwise every recorded operation is replayed
	 * in order.
	 */
	private InputStream seekIfEmpty(boolean exceptionOut) throws IOException {
		if (currentSource == null) {
			boolean alreadyAtInitPos = false;
			long curPos = this.getCurPosition();
			logger.debug("trying to obtain a new stream...");

			IOException ioexceptionMet = null;
			try {

				if (curPos > 0) {
					currentSource = this.getRawStream(curPos,
							this.expectedMaxReadLenTarget);
				}
				if (currentSource == null) {
					currentSource = this.getRawStream();
					// A fresh stream already matches the position only when nothing has been read
					// or skipped yet.
					alreadyAtInitPos = curPos == 0;
				} else {
					alreadyAtInitPos = true;
				}
			} catch(FileNotFoundException fnfe){ 
				throw fnfe;
			}catch (IOException ioe) {
				if (exceptionOut) {
					throw ioe;
				} else {
					ioexceptionMet = ioe;
				}
			} catch (Exception e1) {
				if (exceptionOut) {
					throw new IOException(e1);
				} else {
					logger
					.warn(
							"Caught unhandled exception when trying to open the stream for "
							+ getCurrentDescirptiveName()
							+ ". Wil ignore and keep waiting if needed.",
							e1);
				}
			}

			if (currentSource != null) {

				if (!alreadyAtInitPos) {
					if (pastOperations.size() > 0) {
						logger
						.warn("Great, obtained new stream from "
								+ getCurrentDescirptiveName()
								+ ", skipping to previous loccation by repeating stream operations of: "
								+ pastOperations + "...");
						// A failed replay closes the stream, leaving currentSource null so the
						// caller's loop tries again, unless this is the last attempt.
						for (StreamOperation streamOp : pastOperations) {
							try {
								streamOp.rePositionStream(this.currentSource);
							}catch(Failed2RePositionStreamException rf){
								this.closeCurrent(rf);
								if (exceptionOut) {
									throw rf;
								}
								break;
							}catch (Exception e) {
								this.closeCurrent(e);
								if (exceptionOut) {
									throw new RuntimeException(
									"hmm,unable to skip to last read position",
									e);
								}
								break;
							}
						}
						if (currentSource != null) logger
						.warn("Good, the new stream has been skipped to previous loccation by repeating stream operations of: "
								+ pastOperations + "...");
					}
				} else {
					if (curPos > 0) {
						logger.debug("The stream is already at init pos...");
					}
				}
			} else {
				// The sleep also follows the final attempt when that attempt raised no exception,
				// for example when the locator returned null.
				if (this.lpWaitCount > 1) {
					try {
						String msg = "Hmm, still unable to get a good stream for "
							+ getCurrentDescirptiveName()
							+ " from " + this.getCurrentStreamLocation() +  ", sleep for "
							+ retryInterval + "ms then retry...";
						if( ioexceptionMet == null ) {
							logger.warn(msg + " No IOException met");
						}else{
							logger.warn(msg , ioexceptionMet);
						}

						// Clears any pending interrupt flag so the sleep is not cut short by an
						// earlier interrupt.
						Thread.interrupted();

						Thread.sleep(retryInterval);

					} catch (InterruptedException e) {
						logger
						.warn(
								"Some other threads seems to have interupted this thread. This is currently unknown. Keep looping.",
								e);
					}
				}
			}
		}
		return currentSource;
	}


	/**
	 * Drains the remaining bytes into a null sink before closing; errors are only printed.
	 * currentSource is nulled in every case, so the next seekIfEmpty obtains a new stream.
	 */
	protected void closeCurrent(Throwable t) {
		if (this.currentSource != null) {
			try {
				if( t != null ) {
					logger.warn("Closing current stream " + currentSource + " because of an exception", t);
				}
				try {
					PCNGUtil.readAll(this.currentSource, NullOutputStream
							.getSharedInstance());
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				this.currentSource.close();
			} catch (Throwable e) {
				e.printStackTrace();
			}
			this.currentSource = null;
		}
	}


	/**
	 * An end of stream (-1) is returned without being recorded. Any error closes the stream, and
	 * the next iteration reopens and repositions it.
	 */
	public int read() throws IOException {
		for (int i = 0; i < lpWaitCount; ++i) {
			this.seekIfEmpty(i >= lpWaitCount - 1);
			if (currentSource != null) {
				try {
					int result = this.currentSource.read();
					if (result >= 0) {
						this.addReadStreamOp(1);
						this.totalBytesRead++;
					}
					return result;
				} catch (Throwable th) {
					this.closeCurrent(th);
				}
			}
		}

		throw new IOException("failed to read after " + this.lpWaitCount
				+ " tries. " + this.getCurrentDescirptiveName());
	}


	/**
	 * A subclass returning true lets a short read before any byte has been read move on to a newly
	 * obtained stream instead of failing.
	 */
	protected boolean handleInvalidLocation(){
		return false;
	}


	/**
	 * Loops on the underlying stream until len bytes are filled. It returns -1 only when the end
	 * arrives before any byte.
	 */
	public int read(byte[] b, int off, int len) throws IOException {
		if (len == 0) {
			return 0;
		}
		if (off < 0) {
			throw new RuntimeException("Want to read, but offsert is negative: "
					+ off);
		}
		if (b == null) {
			throw new NullPointerException(
			"Want to read, but byte buffer is null.");
		}
		Throwable lastException = null;
		retryLoop:
		for (int i = 0; i < lpWaitCount; ++i) {
			if (i > 0) {
				logger.warn("Trying to read " + len + " bytes again from "
						+ this.getCurrentDescirptiveName()
						+ ". This is " + i + " out of " + lpWaitCount
						+ " tries... " + "totalBytesRead=" + this.totalBytesRead);
			}
			this.seekIfEmpty(i >= lpWaitCount - 1);
			if (currentSource != null) {
				if (i > 0) {
					logger.warn("Obtained a good stream. Will try to read "
							+ len + " bytes again. This is " + i + " out of "
							+ lpWaitCount + " tries... totalBytesRead=" + this.totalBytesRead);
				}

				try {
					int localTotalRead = 0;

					long lastReadActivity = System.currentTimeMillis();
					while (localTotalRead < len) {
						int len2Read = len - localTotalRead;
						int readLen = currentSource.read(b, off
								+ localTotalRead, len2Read);


						// Example: expected 10000, 2000 read earlier, 1000 read in this call
						// before the end, so the total is 3000. That is 7000 short, which is over
						// 500, so the exception thrown here is caught below, the stream is closed
						// and the next attempt reopens it.
						if( readLen < 0){
							if( this.expectedTotalBytesRead > 500) {
								long total = this.totalBytesRead + localTotalRead;
								if( this.expectedTotalBytesRead - total > 500){
									boolean throwException = true;
									if( this.handleInvalidLocation() && totalBytesRead == 0){
										throwException = false;
									}
									String msg = "Expected to read " + this.expectedTotalBytesRead + " from " + this + ", but no more bytes available when only total read " + total + " bytes from the current stream location " +  this.getCurrentStreamLocation();
									if( throwException ){
										throw new Failed2RePositionStreamException(msg);
									}else{
										logger.warn("Gracefully handled an short-read. go to next resource. " + msg);
										closeCurrent(null);
										// retry with a newly obtained stream
										continue retryLoop;
									}
								}
							}
							if(localTotalRead == 0){
								if( logger.isDebugEnabled() ) {
									logger.debug("Stream ended on the first read.");
								}
								// -1 reports the end to the caller; a partial fill is returned as
								// a count instead.
								localTotalRead = -1;
							}
							break;
						}else if (readLen == 0) {

							// Zero-length reads are polled every 100 ms; after 10 minutes without
							// progress the loop returns what it has so far.
							if (System.currentTimeMillis() - lastReadActivity > 600000) {
								PCNGUtil
								.warn("Has been receiving empty read for too long while try to read "
					+ len2Read
					+ " out of total "
					+ len
					+ " bytes. Breaking out.");
								break;
							} else {
								logger
								.warn("Read empty bytes from stream while expecting "
										+ len2Read
										+ " of total "
										+ len
										+ " bytes. Sleep for 100 ms. Last read activity wasn't too old ("
					+ (System.currentTimeMillis() - lastReadActivity)
					+ "ms ago)");
								Thread.sleep(100);
								continue;
							}
						} else {

							lastReadActivity = System.currentTimeMillis();
							localTotalRead += readLen;
						}
					}

					// Recording happens only after the loop. A failure partway discards this
					// call's bytes, and the retry refills b from off at the replayed position.
					if (localTotalRead > 0) {
						this.addReadStreamOp(localTotalRead);
						this.totalBytesRead += localTotalRead;
					}
					return localTotalRead;

				} catch (Throwable th) {
					lastException = th;
					this.closeCurrent(th);
				}
			}
		}

		// lastException is null when no stream was ever obtained, which gives an IOException with
		// no cause.
		if (lastException instanceof IOException) {
			throw (IOException) lastException;
		}else if( lastException instanceof RuntimeException){
			throw (RuntimeException)lastException;
		} else {
			throw new IOException("failed to read.", lastException);
		}

	}


	protected String getCurrentStreamLocation(){
		return "unknown";
	}

	/**
	 * Example: three reads of 512 become one operation with a count of 3; a following read of 100
	 * adds a new operation.
	 */
	private void addReadStreamOp(int readLen) {

		boolean addedStreamOp = false;
		if (pastOperations.size() > 0) {
			StreamOperation so = pastOperations.get(pastOperations.size() - 1);
			if (so instanceof FixedReadStreamOperation) {
				FixedReadStreamOperation frso = (FixedReadStreamOperation) so;
				if (frso.getReadLen() == readLen) {
					frso.increaseReadCount();
					addedStreamOp = true;
				}

			}
		}

		if (!addedStreamOp) {
			pastOperations.add(new FixedReadStreamOperation(readLen));
		}

	}


	public int available() throws IOException {
		for (int i = 0; i < lpWaitCount; ++i) {
			this.seekIfEmpty(i >= lpWaitCount - 1);
			if (currentSource != null) {
				try {
					return this.currentSource.available();
				} catch (Throwable th) {
					this.closeCurrent(th);
				}
			}
		}

		throw new IOException("failed to obtain info from underlying resource..");

	}


	public void close() throws IOException {
		this.closeCurrent(null);
	}


	public synchronized void mark(int readlimit) {
		throw new RuntimeException("Makr not supported.");
	}


	public boolean markSupported() {
		return false;
	}


	public synchronized void reset() throws IOException {
		throw new IOException("Reset not supported yet.");
	}


	/**
	 * With no stream open, the skip is only recorded and n is reported as skipped; it takes effect
	 * when the next stream is obtained and positioned.
	 */
	public long skip(long n) throws IOException {

		if (n == 0) {
			return 0;
		}

		if (this.currentSource == null) {
			this.pastOperations.add(new SkipOperation(n));
			return n;
		}

		long totalSkippedBytes = 0;
		for (int i = 0; i < lpWaitCount; ++i) {
			this.seekIfEmpty(i >= lpWaitCount - 1);
			if (currentSource != null) {
				try {
					long startedAt = System.currentTimeMillis();
					while( totalSkippedBytes < n ) {
						long bytes2Skip = n - totalSkippedBytes ;
						logger.debug("Trying to skip " + bytes2Skip + " bytes out of " + n + " total bytes...");

						long skipedBytes = currentSource.skip(bytes2Skip);
						if( skipedBytes < 0){
							logger.debug( "Negative bytes skipped. Stream end reached? I have skipped " + totalSkippedBytes + " bytes so far." );
							if( totalSkippedBytes == 0){
								// A negative count is passed back as-is only when nothing was
								// skipped in this call.
								return skipedBytes;
							}else{
								return totalSkippedBytes;
							}
						}else if( skipedBytes > 0){
							startedAt = System.currentTimeMillis();
							logger.debug("Skipped " + skipedBytes + "bytes.");
							totalSkippedBytes += skipedBytes;
							// Each partial skip is recorded separately so that replay and
							// getCurPosition see the exact count.
							this.pastOperations.add(new SkipOperation(skipedBytes));
						}else{
							// On a zero skip, it gives up if under 5% remains (for example 40 of
							// 1000). Otherwise it polls every 200 ms until 3 minutes pass without
							// progress.
							if( (bytes2Skip * 1.0 / n) < 0.05 ) {
								PCNGUtil.warn("Unable to skip to the exact position. Need to skip " + bytes2Skip + " more bytes out of " + n + " total bytes");
								break;
							}else if( System.currentTimeMillis() - startedAt > 180000 ) {
								PCNGUtil.warn("Has been receiving empty bytes in skipping for to long. Breaking out the loop.");
								break;
							}else{
								logger.debug("Empty bytes skipped while skipping " + bytes2Skip + " for total " + n + " bytes. Sleep for a bit...");
								Thread.sleep(200);
							}
						}
					}

					logger.debug("Returning from skip. I have skipped " + totalSkippedBytes + " bytes. Requested to skip " + n + " bytes." );
					return totalSkippedBytes;
				} catch (Throwable th) {
					this.closeCurrent(th);
				}
			}
		}

		throw new RuntimeException(
		"failed to obtain info from underlying resource..");

	}

	public long getRetryInterval() {
		return retryInterval;
	}

	public void setRetryInterval(long retryInterval) {
		this.retryInterval = retryInterval;
	}

	public int getLpWaitCount() {
		return lpWaitCount;
	}

	/**
	 * Values of zero or less are coerced to 1, so every operation makes at least one attempt.
	 */
	public void setLpWaitCount(int lpWaitCount) {
		if( lpWaitCount <= 0 ) {
			PCNGUtil
			.warn("Loop count was less or equal then zero. This means we cannot even try any of the addresses. Hard set it to 1.");
			lpWaitCount = 1;
		}
		this.lpWaitCount = lpWaitCount;
	}

	/**
	 * Returns total bytes read from this input stream. The total bytes read does not include skips and re-read.
	 */
	public long getTotalBytesRead() {
		return totalBytesRead;
	}

	/**
	 * Set the expected total of bytes read from this input stream.
	 * Setting the expected total prevents this stream incorrectly interpreting a failure to read but yet to EOF is actually EOF.
	 */
	public void setExpectedTotalBytesRead(long expectedTotalBytesRead) {
		this.expectedTotalBytesRead = expectedTotalBytesRead;
	}
	public long getExpectedTotalBytesRead() {
		return expectedTotalBytesRead;
	}

}
