package com.fenvaza.util.closers;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Collects resources as they are opened and closes them all at once, the last added first (so a
 * reader or writer is closed, and flushed, before the stream under it). A failure to close one is
 * logged and does not stop the others.
 */
public class CloseHelper implements Closeable {
	private static final Logger logger = Logger.getLogger(CloseHelper.class);

	private final ArrayList<Object> resources = new ArrayList<Object>();

	public synchronized void add(Object resource) {
		if (resource != null) {
			resources.add(resource);
		}
	}

	/**
	 * Adds the resource and gives it back, so it can be added where it is opened.
	 */
	public <T> T add2(T resource) {
		add(resource);
		return resource;
	}

	@Override
	public void close() {
		ArrayList<Object> toClose;
		synchronized (this) {
			toClose = new ArrayList<Object>(resources);
			resources.clear();
		}
		for (int i = toClose.size() - 1; i >= 0; i--) {
			close(toClose.get(i));
		}
	}

	/**
	 * Closes one object if it can be closed, quietly: a failure is logged.
	 */
	public static void close(Object resource) {
		if (!(resource instanceof AutoCloseable)) {
			return;
		}
		try {
			((AutoCloseable) resource).close();
		} catch (Exception e) {
			logger.warn("Failed to close " + resource, e);
		}
	}
}
