/*
 * Implements the pcng: URL scheme as a read-only connection. The constructor splits the URL into a
 * relative path and an optional retryCount query, then picks a locator. Dynamic paths get the
 * DynamicResourceRegistry entry, while any other path gets a new InputStreamResourceLocatorImpl,
 * with local caching off for paths PCNGURLCacheManagement rejects. getInputStream wraps that
 * locator in a ReliableInputStream. The caching helpers enable caching, read the resource fully
 * into a discard sink, then return a file the locator reports as usable.
 */
package com.fenvaza.util.url.pcng;

import com.fenvaza.authorization.PCNGInstallation;
import com.fenvaza.resourceLocators.InputStreamResourceLocator;
import com.fenvaza.resourceLocators.InputStreamResourceLocatorImpl;
import com.fenvaza.resourceLocators.ReliableInputStream;
import com.fenvaza.util.Listener;
import com.fenvaza.util.PCNGConfig;
import com.fenvaza.util.PCNGUtil;
import com.fenvaza.util.io.NullOutputStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class PCNGURLConnection extends URLConnection implements Serializable {

	private static final long serialVersionUID = -663957617965218335L;

	private static final Logger logger = Logger.getLogger(PCNGURLConnection.class);

	public final static String PROTOCOL_NAME_ONLY = "pcng";

	public final static String PROTOCOL = PROTOCOL_NAME_ONLY + ":";

	private InputStreamResourceLocator resourceLocator;

	/**
	 * Retry count taken from the URL plus one, or null to keep the stream's own wait count.
	 */
	private Integer reliableStreamLpCount = null;

	/**
	 * Not changed anywhere in this class, so getInputStream passes every stream through
	 * PCNGInstallation.handle.
	 */
	private boolean mightBeQuavibexEncrypted = true;

	public static File cacheToLocal(File f) throws Exception {
		// Builds a connection for the stored file's relative path and returns a file on disk,
		// caching the resource first if no local copy exists.
		return new PCNGURLConnection(toURL(f)).getLocalCachedFile();
	}

	public static URL toURL(File storedFile) {
		return toURL(PCNGConfig.getInstance().getRelativeAudioFilePath(storedFile));
	}

	public static URL toURL(String relativePath) {
		try {
			return new URL(PROTOCOL + relativePath);
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
	}

	public PCNGURLConnection(URL url) throws IOException {
		super(url);
		if (url != null) {
			final URL url_ = url;
			String relativePath = getRealtivePath(url, new Listener<String, String>() {
				@Override
				public void fired(String e, String param) throws Exception {
					if ("retryCount".equals(e)) {
						// E.g. ?retryCount=2 sets the wait count to 3.
						reliableStreamLpCount = Integer.parseInt(param) + 1;
					} else {
						throw new RuntimeException("Unhandled param in pcng url: " + url_.toExternalForm());
					}
				}
			});
			if (relativePath.startsWith(DynamicResourceRegistry.DYNAMIC_RESOURCE_START)) {
				// Null when the URL was never registered or has already been removed.
				resourceLocator = DynamicResourceRegistry.getInstance().find(url);
			} else {
				InputStreamResourceLocatorImpl isl = new InputStreamResourceLocatorImpl(relativePath, null);
				this.resourceLocator = isl;
				if (PCNGURLCacheManagement.getInstance().isNotCacheable(relativePath)) {
					isl.setEnableLocalCaching(false);
				}
			}
		}
	}

	protected static String getRealtivePath(URL url, Listener<String, String> extraAttributeListener) {
		// Cuts the scheme off by length alone, so the URL is expected to start with pcng:.
		String relativePath = url.toExternalForm().substring(PROTOCOL.length());
		relativePath = PCNGConfig.normalizeRelativePath(relativePath);
		int index = relativePath.indexOf("?");
		// The query is split off only when ? is neither the first nor the last character. E.g.
		// a/b.mp3?retryCount=2 gives path a/b.mp3 and param retryCount=2, while a trailing ? stays
		// in the path.
		if ((index > 0) && (index < (relativePath.length() - 1))) {
			String param = relativePath.substring(index + 1);
			relativePath = relativePath.substring(0, index);
			StringTokenizer st = new StringTokenizer(param, "&");
			while (st.hasMoreTokens()) {
				String key = st.nextToken();
				int index2 = key.indexOf("=");
				String val = key.substring(index2 + 1);
				key = key.substring(0, index2);
				if ("retryCount".equals(key)) {
					if (extraAttributeListener != null) {
						try {
							extraAttributeListener.fired(key, val);
						} catch (Exception e) {
							throw new RuntimeException(e);
						}
					}
				} else {
					// Any key other than retryCount fails the whole parse, even when no listener
					// was given.
					throw new RuntimeException("Unhandled param in pcng url: " + url.toExternalForm());
				}
			}
		}
		return relativePath;
	}

	@Override
	public void connect() throws IOException {
	}

	@Override
	public InputStream getInputStream() throws IOException {
		ReliableInputStream ris = new ReliableInputStream(this.resourceLocator);
		if (reliableStreamLpCount != null) {
			ris.setLpWaitCount(reliableStreamLpCount);
		}
		if (mightBeQuavibexEncrypted) {
			return PCNGInstallation.handle(ris);
		} else {
			return ris;
		}
	}

	public InputStreamResourceLocatorImpl getResourceLocator() {
		// Dynamic locators are rejected, so the file-based operations below throw or bail out for
		// them.
		if (resourceLocator instanceof InputStreamResourceLocatorImpl) {
			return (InputStreamResourceLocatorImpl) resourceLocator;
		} else {
			throw new RuntimeException("this operation is not supported for this use case.");
		}
	}

	/**
	 * Tries the direct file, then an existing cache file, and only reads the resource when neither
	 * exists on disk.
	 */
	public File getLocalCachedFile() throws Exception {
		File f;
		InputStreamResourceLocatorImpl iisl = getResourceLocator();
		f = iisl.getDirectFile();
		if ((f != null) && f.exists()) {
			return f;
		}
		f = iisl.getLocalCacheFile();
		if ((f != null) && f.exists()) {
			return f;
		}
		return cacheSubResources(null);
	}

	public File cacheSubResources(Set<String> subResources) throws Exception {
		// Dynamic locators have no local files, so null is returned without reading anything.
		if (!(resourceLocator instanceof InputStreamResourceLocatorImpl)) {
			return null;
		}
		InputStreamResourceLocatorImpl resourceLocatorImpl = (InputStreamResourceLocatorImpl) resourceLocator;
		// With sub-resources, each non-.md5sum one is force-cached through its own locator when it
		// has no usable local file yet. The main resource is not read here; its current usable
		// file is returned as is.
		if (subResources != null) {
			for (String s : subResources) {
				if (s.endsWith(".md5sum")) {
					continue;
				}
				logger.debug("Caching a sub-resource of " + resourceLocator + ". The sub resource is: " + s);
				InputStreamResourceLocatorImpl isl = new InputStreamResourceLocatorImpl(s, null);
				isl.setEnableLocalCaching(true);
				isl.setForceLocalCaching(true);
				File local = isl.getUseableLocalFile();
				if ((local == null) || !local.exists()) {
					ReliableInputStream ris = new ReliableInputStream(isl);
					try {
						PCNGUtil.readAll(ris, new NullOutputStream());
					} finally {
						ris.close();
					}
				}
			}
			return resourceLocatorImpl.getUseableLocalFile();
		} else {
			// Without sub-resources, the first existing usable file wins before any read happens.
			for (File directFIle : resourceLocatorImpl.getUseableLocalFiles()) {
				if ((directFIle != null) && directFIle.exists()) {
					return directFIle;
				}
			}
			resourceLocatorImpl.setEnableLocalCaching(true);
			logger.debug("Caching resource of " + resourceLocator.getDescriptiveFileName() + " ...");
			// Opened only after caching was enabled, so the full read below runs with caching on.
			InputStream in = getInputStream();
			try {
				PCNGUtil.readAll(in, NullOutputStream.getSharedInstance());
			} finally {
				in.close();
			}
			// Assumes the full read left at least one usable file; an empty list would throw here.
			return resourceLocatorImpl.getUseableLocalFiles().get(0);
		}
	}

	public void write(File f) throws Exception {
		// Only file-based locators can be written out; dynamic ones fall through to the exception.
		if (resourceLocator instanceof InputStreamResourceLocatorImpl) {
			InputStreamResourceLocatorImpl isi = (InputStreamResourceLocatorImpl) resourceLocator;
			isi.write(f);
			return;
		}
		throw new RuntimeException("Unsupported operations");
	}
}
