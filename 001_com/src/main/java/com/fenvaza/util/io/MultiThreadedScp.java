/*
 * Copies one local file to a remote host over ssh by cutting it into fixed-size byte ranges and
 * sending each range in its own thread. `run` must call `uploadReceiver` first, because it sets
 * `tmpJar`, which `_send` and `cleanup` both use. Each thread pipes its range, gzip-compressed,
 * into a separate ssh process that runs the uploaded receiver class, then compares the receiver's
 * output with a local MD5 of that range. The threads share `totalSend` (updated under the lock on
 * this object), `asyncException` and `latch`, which `run` waits on before it cleans up.
 */
package com.fenvaza.util.io;

import com.fenvaza.util.CallBack2;
import com.fenvaza.util.CommandLineParameter;
import com.fenvaza.util.ExternalCmd;
import com.fenvaza.util.ObjectHolder;
import com.fenvaza.util.StorageSizeDisplay;
import com.fenvaza.util.TimeDisplayUtil;
import com.fenvaza.util.TmpFileUtil;
import com.fenvaza.util.Triplet;
import com.fenvaza.util.os.CommandRunner_LinuxShell;

import java.io.File;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.util.concurrent.CountDownLatch;
import java.util.zip.GZIPOutputStream;

public class MultiThreadedScp {
	private String source, targetServer, targetLoc;
	private long chunkSize = 100 * 1024 * 1024, logInterval = 10000;
	private int bufSize = 4 * 1024 * 1024;

	private File tmpJar;
	private Exception asyncException;
	private int totalThreads;
	private CountDownLatch latch;

	private long globalStart = System.currentTimeMillis();
	private long totalSend; // bytes sent out from this side
	private long lastStatLog = System.currentTimeMillis();

	/**
	 * Streams the class bytes of `FileReceiver` into `cat` on the remote host, so that later ssh
	 * commands can run it from `tmpJar`'s path.
	 */
	private void uploadReceiver() throws Exception {
		tmpJar = TmpFileUtil.getNewTempFile(".jar");
		log("Uploading " + FileReceiver.class.getName() + " as "
				+ tmpJar.getAbsolutePath() + " to " + targetServer);
		String cmd = "ssh " + targetServer + " 'cat>" + tmpJar.getAbsolutePath()
				+ "'";

		new CommandRunner_LinuxShell().executeCmd(
				new CallBack2<OutputStream>() {
					@Override
					public void onCallBack(OutputStream out) throws Exception {
						ClassDump.dump(FileReceiver.class, out);
					}
				}, new ExternalCmd(true, cmd), System.out);
	}

	private void cleanup() throws Exception {
		log("Clean up " + tmpJar.getAbsolutePath() + " from " + targetServer);
		String cmd = "ssh -q " + targetServer + " 'rm " + tmpJar.getAbsolutePath()
				+ "'";

		new CommandRunner_LinuxShell().executeCmd(null, new ExternalCmd(true,
				cmd), System.out);
	}

	private long getTotalLength() {
		return new File(source).length();
	}

	/**
	 * Cuts the file into `[start, end)` ranges and passes each one, with its 1-based index, to
	 * `cb`. Example: 250 MB with 100 MB chunks gives (1,0,100M), (2,100M,200M), (3,200M,250M) and
	 * returns 3. An empty file returns 0.
	 */
	private int makeChunk(CallBack2<Triplet<Integer, Long, Long>> cb)
			throws Exception {
		long totalLen = getTotalLength();
		if (totalLen <= 0)
			return 0;
		int count = 0;
		for (long i = 0;;) {
			count++;
			long start = i, end = i + chunkSize;
			if (end > totalLen)
				end = totalLen;
			if (cb != null) {
				cb.onCallBack(new Triplet<Integer, Long, Long>(count, start,
						end));
			}
			// Breaking on `end == totalLen` means an exact multiple, such as 200 MB, stops at 2
			// chunks rather than emitting an empty third one.
			if (end == totalLen)
				break;
			i = end;
		}
		return count;
	}

	private String printSpeed(long bytes, long timeInMS) {
		// Bytes per second, as bytes*1000/ms; 50 MB in 2000 ms gives 25 MB/s. The `max` with 1
		// avoids dividing by zero when no time has passed.
		return StorageSizeDisplay.display(bytes * 1000 / Math.max(timeInMS, 1)) + "/s";
	}

	private void logSpeed(boolean force) {
		// This cheap check without the lock skips most calls; the check is repeated inside the
		// lock so that only one thread logs per interval.
		if (!force && System.currentTimeMillis() - lastStatLog < logInterval)
			return;
		synchronized (this) {
			if (!force
					&& System.currentTimeMillis() - lastStatLog < logInterval)
				return;

			lastStatLog = System.currentTimeMillis();
			long lenInMS = System.currentTimeMillis() - globalStart;

			// `latch.getCount()` is the number of chunk threads still running.
			log("Stat: " + latch.getCount() + "/" + totalThreads + ", "
					+ TimeDisplayUtil.toLengthString(lenInMS, TimeDisplayUtil.HUMAN_READABLE) + ", sent "
					+ StorageSizeDisplay.display(totalSend) + " ("
					+ printSpeed(totalSend, lenInMS) + ")");
		}
	}

	public void run() throws Exception {
		uploadReceiver();

		// The first pass passes no callback and only counts chunks, so the latch has its full size
		// before any thread can count it down.
		totalThreads = makeChunk(null);
		latch = new CountDownLatch(totalThreads);

		makeChunk(new CallBack2<Triplet<Integer, Long, Long>>() {
			@Override
			public void onCallBack(final Triplet<Integer, Long, Long> src)
					throws Exception {
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							MultiThreadedScp.this._send(src.o1, src.o2, src.o3);
						} catch (Exception e) {
							asyncException = e;
							throw new RuntimeException(e);
						} finally {
							// Counting down in `finally` lets `await` return even when a chunk
							// fails; without it, `run` would block forever.
							latch.countDown();
						}
					}
				}).start();
				// Chunk threads start one second apart.
				Thread.sleep(1000);
			}
		});

		latch.await();

		logSpeed(true);

		cleanup();

		// Only the last stored failure is rethrown, and only after the remote jar has been
		// removed.
		if (asyncException != null)
			throw asyncException;
	}

	private void _send(final int threadCount, final long start, final long end)
			throws Exception {
		final String name = "thread-" + threadCount + " - send/receive: "
				+ StorageSizeDisplay.display(end - start) + ":\t" + start
				+ " - " + end;
		log("Start a new " + name);
		long startTime = System.currentTimeMillis();
		// The remote receiver gets the whole file length, this chunk's start offset and the target
		// location.
		String cmd = "ssh -q "
				+ targetServer
				+ " '. /etc/profile; java -cp "
				+ tmpJar.getAbsolutePath()
				+ " "
				+ FileReceiver.class.getName()
				+ " "
				+ getTotalLength()
				+ " "
				+ start
				+ " "
				+ targetLoc
				+ "'";

		final ObjectHolder<String> mymd5sum = new ObjectHolder<String>();
		byte[] bb = new CommandRunner_LinuxShell().executeCmd(
				new CallBack2<OutputStream>() {
					@Override
					public void onCallBack(OutputStream out) throws Exception {
						// Wrapping in gzip means the `close` in `finally` also finishes the
						// compressed stream and ends the remote process's input.
						out = new GZIPOutputStream(out);
						RandomAccessFile raf = new RandomAccessFile(source, "r");
						MessageDigest md = MessageDigest.getInstance("MD5");
						try {
							raf.seek(start);
							byte[] buf = new byte[bufSize];
							// send only this chunk's bytes, from start up to end
							for (long pos = start; pos < end;) {
								int len = buf.length;
								// Caps the read at the bytes left in the chunk, so no byte past
								// `end` is sent or hashed.
								if (len > end - pos)
									len = (int) (end - pos);
								int readlen = raf.read(buf, 0, len);
								if (readlen < 0)
									break;
								if (readlen > 0) {
									out.write(buf, 0, readlen);
									md.update(buf, 0, readlen);
									pos += readlen;

									synchronized(MultiThreadedScp.this) {
										totalSend += readlen;
									}
									logSpeed(false);
								} else {
									Thread.yield(); // should never happen...
								}
							}
						} finally {
							try {
								raf.close();
							} finally {
								out.close();
							}
						}

						// The digest is taken only after the stream is closed, so it covers
						// exactly the bytes written.
						mymd5sum.value = FileReceiver.hexDigits(md.digest());
					}
				}, new ExternalCmd(true, cmd));
		// `bb` is the remote command's output; after trimming, it must equal the local hex MD5.
		String receivemd5sum = new String(bb).trim();
		if (!receivemd5sum.equals(mymd5sum.value)) {
			log(name + " MD5sum mismatch:\n|" + mymd5sum + "|\n|" + receivemd5sum + "|");
			asyncException = new RuntimeException(name
					+ ": MD5sum mismatch? " + mymd5sum.value + " vs "
					+ receivemd5sum);
		}

		log("Finished " + name + ", speed="
				+ printSpeed(end - start, System.currentTimeMillis() - startTime));
	}

	private static void log(String msg) {
		System.err.println(msg);
	}

	public long getChunkSize() {
		return chunkSize;
	}

	public void setChunkSize(String chunkSize) {
		this.chunkSize = StorageSizeDisplay.toBytes(chunkSize);
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getTargetServer() {
		return targetServer;
	}

	public void setTargetServer(String targetServer) {
		this.targetServer = targetServer;
	}

	public String getTargetLoc() {
		return targetLoc;
	}

	public void setTargetLoc(String targetLoc) {
		this.targetLoc = targetLoc;
	}

	public void setChunkSize(long chunkSize) {
		this.chunkSize = chunkSize;
	}

	public static void main(String[] args) throws Exception {
		MultiThreadedScp scp = new MultiThreadedScp();
		args = CommandLineParameter.parseParam2Obj(args, new Object[] { scp });
		if (args.length != 2) {
			System.err.println("Usage: java " + MultiThreadedScp.class.getName()
					+ " <source> <server:loc>");
			System.exit(1);
		}
		scp.setSource(args[0]);
		// Everything after the first colon is the location; for example, "host:/data/x" gives
		// server "host" and location "/data/x".
		int i = args[1].indexOf(":");
		scp.setTargetServer(args[1].substring(0, i));
		scp.setTargetLoc(args[1].substring(i + 1));

		scp.run();
	}

	public long getLogInterval() {
		return logInterval;
	}

	public void setLogInterval(long logInterval) {
		this.logInterval = logInterval;
	}

	public int getBufSize() {
		return bufSize;
	}

	public void setBufSize(int bufSize) {
		this.bufSize = bufSize;
	}

}
