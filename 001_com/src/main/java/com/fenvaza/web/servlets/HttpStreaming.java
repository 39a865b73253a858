package com.fenvaza.web.servlets;

import com.fenvaza.util.StringUtil;
import com.fenvaza.util.closers.CloseHelper;
import com.fenvaza.util.http.HttpResponse;

import java.io.File;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/*
 * Streams an FLV file over HTTP, optionally starting from a seek position.
 */
public class HttpStreaming {
	// -----------------------------------------
	// ------------- settings ------------------
	public static final String XMOOV_PATH_ROOT = "";
	public static final String XMOOV_PATH_FILES = "/ffmpeg/out/";
	public static final Boolean XMOOV_CONF_LIMIT_BANDWIDTH = true;
	// when false, headers disabling client caching are sent
	public static final Boolean XMOOV_CONF_ALLOW_FILE_CACHE = true;
	public static final Integer XMOOV_BW_PACKET_SIZE = 90;
	public static final Double XMOOV_BW_PACKET_INTERVAL = 1.5;
	public static final Boolean XMOOV_CONF_ALLOW_DYNAMIC_BANDWIDTH = true;
	public static final String XMOOV_GET_FILE = "file";
	public static final String XMOOV_GET_POSITION = "start";
	public static final String XMOOV_GET_AUTHENTICATION = "key";
	public static final String XMOOV_GET_BANDWIDTH = "bw";
	// ------------ settings end here ----------
	// -----------------------------------------


	// FLV file header, written before the data when streaming from a seek position
	public static final byte[] FLV_HEADER = new byte[] {
			(byte) 70, (byte) 76, (byte) 86, (byte) 01, (byte) 05, (byte) 00, (byte) 00, (byte) 00, (byte) 9, (byte) 00, (byte) 00, (byte) 00, (byte) 9
	}; // 13

	/**
	 * A nonzero seekPos is preceded by the 13-byte FLV_HEADER so the output still starts with a
	 * header.
	 */
	public static void stream(File flvFile, long seekPos, HttpResponse response,
			String forceFileName) throws Exception {
		if (XMOOV_CONF_ALLOW_FILE_CACHE == false) {
			response.addHeader("Expires", "Thu, 19 Nov 1981 08:52:00 GMT");
			response.addHeader("Cache-Control", "no-store, no-cache, must-revalidate, post-check=0, pre-check=0");
			response.addHeader("Pragma", "no-cache");
		}
		CloseHelper closer = new CloseHelper();
		try {
			RandomAccessFile fh = new RandomAccessFile(flvFile, "r");
			closer.add(fh);
			// E.g. a 1000-byte file at seekPos 100 gives 13 + 900 = 913; with seekPos 0 it is the full 1000.
			Long fileSize = (fh.length() - ((seekPos > 0) ? (seekPos - FLV_HEADER.length) : 0));
			response.addHeader("Content-Type", "video/x-flv");
			if (StringUtil.getInstance().isEmpty(forceFileName)) {
				forceFileName = flvFile.getName();
			}
			// keep quotes and line breaks out of the header value
			forceFileName = forceFileName.replaceAll("[\"\\r\\n]", "_");
			response.addHeader("Content-Disposition", "attachment; filename=\"" + forceFileName + "\"");
			response.addHeader("Content-Length", Long.toString(fileSize.longValue()));

			OutputStream out = response.getOutputStream();
			closer.add(out);
			if (seekPos != 0) {
				out.write(FLV_HEADER);
			}

			// A negative seekPos makes seek throw IOException.
			fh.seek(seekPos);
			byte[] buf = null;
			// Copies 1 KB at a time until end of file or a read returns no data.
			while (fh.getFilePointer() < fh.length()) {
				if (buf == null)
					buf = new byte[1024];
				int read = fh.read(buf);
				if (read <= 0)
					break;
				out.write(buf, 0, read);
			}
		} finally {
			// Runs on success and failure alike for the file and output stream registered with
			// closer.
			closer.close();
		}
	}
}
