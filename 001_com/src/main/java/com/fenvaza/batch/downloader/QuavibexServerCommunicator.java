/*
 * Downloads a URL to a file over HTTP or HTTPS. Bytes go first to a sibling ".pre.download" file
 * and move to the target only after an optional MD5 check passes. Each attempt builds a fresh
 * client with client-certificate SSL and resumes a partial file with a Range header. The status
 * code decides whether to retry, resume, restart, give up or throw. readAll reuses this through a
 * temporary file.
 */
package com.fenvaza.batch.downloader;

import com.fenvaza.util.CallBack2;
import com.fenvaza.util.MD5Sum;
import com.fenvaza.util.PCNGUtil;
import com.fenvaza.util.StringUtil;
import com.fenvaza.util.closers.CloseHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.log4j.Logger;

public class QuavibexServerCommunicator {

	private static final Logger logger = Logger.getLogger(QuavibexServerCommunicator.class);

	private static void debug(String str) {
		logger.debug(str);
	}

	/**
	 * The connect timeout is fixed at 60 s. soTimeout is the read timeout in milliseconds and is
	 * narrowed to int.
	 */
	private static HttpClient createHttpClient(URL u, long soTimeout) throws Exception {
		HttpClient ret = new HttpClient();
		ret.getHttpConnectionManager().getParams().setConnectionTimeout(1000 * 60);

		ret.getHttpConnectionManager().getParams().setSoTimeout((int) soTimeout);

		TwoWayAuthSSLProtocolSocketFactory.use(ret, u);

		return ret;
	}

	/**
	 * The temporary file is deleted in every case, so the content is returned only as bytes.
	 */
	public static byte[] readAll(String loc) throws Exception {
		File f = File.createTempFile("quavibex", ".tmp.download");
		try {
			if(!downloadOnly(loc, f, null, null)) {
				throw new RuntimeException("Failed to download " + loc);
			}
			return PCNGUtil.readAll2(f);
		} finally {
			f.delete();
		}
	}

	/**
	 * @param loc
	 * @param target
	 * @param expectedMD5Sum
	 *            if expectedMD5Sum is not null/empty string, then the
	 *            calculated md5sum of the downloaded content must match
	 *            expectedMD5Sum before the content is moved to target.
	 * @param onUnknownException
	 *            if an unknown exception has been received, all the exception
	 *            will be send to this call back before sleep and retry.
	 *            <p>
	 *            If FileNotFoundException is thrown, it's guaranteed exception is not sent to the call
	 *            back as it will be rethrown.
	 * @return
	 * @throws Exception
	 * @throws FileNotFoundException
	 *             it is thrown if the source is not available, e.g. http status
	 *             code = 404
	 */
	public static boolean downloadOnly(String loc, File target, String expectedMD5Sum,
			CallBack2<Exception> onUnknownException) throws Exception {
		debug("Downloading " + loc + " to " + target.getAbsolutePath());

		// The partial file sits beside the target, so a later successful rename stays on the same
		// directory. Deleting it first means a call never resumes from an earlier call's
		// leftovers.
		File tmpCached = new File(target.getAbsolutePath() + ".pre.download");

		tmpCached.delete();

		int totaltimes = 0;
		int invalidMD5SumTimes = 0;

		int retCode = 400;

		// There are at most 100 counted attempts. Most paths sleep at least 1 s before the next
		// one.
		for (int i = 0; i < 100; i++) {
			{
				// Low free space is only logged and never stops the attempt.
				long tmpFreeSpace = PCNGUtil.getFreeSpace(tmpCached);
				if (tmpFreeSpace < 10 * 1024 * 1024) {
					debug("Almost no free space left in " + tmpCached.getParent() + ". Only " + tmpFreeSpace
							+ " bytes free space. Very unlikely to be able to download " + loc);
				}
			}

			try {
				totaltimes++;
				URL u = new URL(loc);

				// ten minute read timeout
				HttpClient client = createHttpClient(u, 1000 * 60 * 10);

				try {
					GetMethod gm;
					// For https only the path goes into the request line. Any other protocol sends
					// the full URL.
					if (u.getProtocol().equals("https")) {
						gm = new GetMethod(u.getPath());
					} else {
						gm = new GetMethod(loc);
					}
					// Bytes left by an earlier failed attempt in this call are kept. For example,
					// 5000 bytes already on disk send "bytes=5000-".
					if (tmpCached.exists()) {
						long existingFileLen = tmpCached.length();
						if (existingFileLen > 0) {
							debug("Resume downloading from " + existingFileLen);
							gm.addRequestHeader("Range", "bytes=" + existingFileLen + "-");
						}
					}
					retCode = client.executeMethod(gm);

					// Together with the 1 s sleep at the end of the loop, a 503 waits 6 s before
					// the next attempt.
					if (retCode == 503) {
						debug("Server is temporarily unavailable due to reboot. " + loc + " . Sleep longer");
						Thread.sleep(5000);
					} else if (retCode == 404) {
						debug("Received " + retCode + " when downloading " + loc
								+ " . The file is not on the server?");
						gm.abort();
						
						/**
						 * Throw this to avoid retry... Simple and quick...
						 */
						throw new FileNotFoundException("Received 404 when downloading " + loc);
					} else if(retCode == 416) {
						debug("Server said invalid range. Delete the current file " + tmpCached.getAbsolutePath());
						tmpCached.delete();
						// Each pass increments totaltimes, so only the first nine 416 responses
						// are uncounted. i-=1 followed by the loop's i++ repeats the same i.
						// continue skips the 1 s sleep.
						if(totaltimes < 10) {
							i-=1;
						}
						continue;
					} else if (retCode >= 400) {
						debug("Received " + retCode + " when downloading " + loc + " . Will sleep and try again");
						gm.abort();
					} else if (retCode == 200 || retCode == 206) {
						CloseHelper closer = new CloseHelper();
						try {
							InputStream in = gm.getResponseBodyAsStream();
							closer.add(in);
							// A 206 appends, so resumed bytes extend the partial file; a 200 is the whole file.
							FileOutputStream fos = new FileOutputStream(tmpCached, retCode == 206);
							closer.add(fos);
							PCNGUtil.readAll(in, fos);
						} finally {
							closer.close();
						}

						final String curMD5Sum;
						// An empty or null expected sum skips hashing, and curMD5Sum is then
						// unassigned. It is only read on the mismatch path, where the hash was
						// computed.
						if (StringUtil.getInstance().isEmpty(expectedMD5Sum)
								|| (curMD5Sum = MD5Sum.getFileMD5Sum(tmpCached, true, true)).equals(expectedMD5Sum)) {
							// If the first rename fails, an existing target is deleted and the
							// rename is tried once more.
							if (!tmpCached.renameTo(target)) {
								target.delete();
								if (!tmpCached.renameTo(target)) {
									debug("Failed to move " + tmpCached.getAbsolutePath() + " to " + target.getAbsolutePath());
									return false;
								}
							}
							return true;
						}

						debug("Received content without reading error, but md5sum check failed. Expecting "
								+ expectedMD5Sum + " . Calculated from received: " + curMD5Sum
								+ " . Delete the tmp file " + tmpCached.getAbsolutePath());

						{
							// Only the first bad download for each expected/actual sum pair is
							// kept under /tmp. Later identical failures delete the file instead.
							File debugFile = new File("/tmp", tmpCached.getName() + "." + expectedMD5Sum + "."
									+ curMD5Sum);
							if (debugFile.exists() && debugFile.length() > 0) {
								tmpCached.delete();
							} else {
								debug("Keep the failed download for debug purpose at " + debugFile.getAbsolutePath());
								PCNGUtil.moveFile(tmpCached, debugFile);
							}
						}

						// The failed check counts as an error code rather than a success.
						retCode = 400;

						// The fourth mismatch gives up. The first three are retried with a fresh
						// download, because the partial file is gone.
						if (++invalidMD5SumTimes > 3) {
							debug("Has been receiving " + invalidMD5SumTimes
									+ " times of invalid md5sum. Stop downloading from " + loc);
							return false;
						}
					} else {
						// Any other code, such as a redirect, falls through to the 1 s sleep and
						// another attempt.
						debug("Unhandled error code received: " + retCode + ". Not sure what to do.");
					}
				} finally {
					CloseHelper.close(client);
				}
			} catch (FileNotFoundException fnfe) {
				throw fnfe;
			} catch (Exception ex) {
				// Every other failure, including a failed connection, goes to the callback. The
				// loop then waits 60 s plus the 1 s below.
				if (onUnknownException != null) {
					onUnknownException.onCallBack(ex);
				}
				debug("Failed to connect while downloading " + loc
						+ "? The server might be restarting/re-sync'ing. Sleep longer.");
				ex.printStackTrace();
				Thread.sleep(1000 * 60);
			}
			Thread.sleep(1000);
		}
		// Reached only after the attempts run out. The partial file is removed so the next call
		// starts clean.
		tmpCached.delete();
		return false;
	}
}
