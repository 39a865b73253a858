package com.fenvaza.util;

import java.io.File;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Names new temp files, in the configured temp folder and, when a path element (the web
 * application's context) is set, in a folder of that name below it.
 */
public class TmpFileUtil {
	private static volatile String tmpFolder = System.getProperty("java.io.tmpdir");
	private static volatile String pathElement = "";
	private static final AtomicLong counter = new AtomicLong();

	public static void setTmpFolder(String folder) {
		tmpFolder = folder;
	}

	public static void setPathElement(String element) {
		pathElement = element == null ? "" : element;
	}

	/** A path no other call (of this or another process) gives, ending in suffix; its folder exists, the file not yet. */
	public static File getNewTempFile(String suffix) {
		File dir = pathElement.length() == 0 ? new File(tmpFolder) : new File(tmpFolder, pathElement);
		dir.mkdirs();
		return new File(dir, "pcng." + ProcessHandle.current().pid() + "." + System.currentTimeMillis() + "."
				+ counter.incrementAndGet() + suffix);
	}
}
