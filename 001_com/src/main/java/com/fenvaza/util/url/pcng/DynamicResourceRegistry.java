/*
 * Maps generated pcng: URLs to caller-supplied stream locators so that a connection opened on such
 * a URL can find its source. register builds a unique relative path under DYNAMIC_RESOURCE_START,
 * stores the locator under it and returns the URL. find and remove look the locator up again by
 * deriving the same relative path from the URL. registerAndInvoke scopes an entry to one callback
 * and removes it even when the callback throws.
 */
package com.fenvaza.util.url.pcng;

import com.fenvaza.resourceLocators.InputStreamResourceLocator;
import com.fenvaza.util.CallBack_WithException;
import com.fenvaza.util.PCNGUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DynamicResourceRegistry {

	public static final String DYNAMIC_RESOURCE_START = "/pcngDynamicResource/";

	private static final long DYNAMIC_START = System.currentTimeMillis();

	private static long dynamicResourceId = 0;

	private final static DynamicResourceRegistry instance = new DynamicResourceRegistry();

	private Map<String, InputStreamResourceLocator> dynamicLocators = Collections.synchronizedMap(new HashMap<String, InputStreamResourceLocator>());

	private DynamicResourceRegistry() {
	}

	public static DynamicResourceRegistry getInstance() {
		return instance;
	}

	private static synchronized long nextDynamicResourceId() {
		return dynamicResourceId++;
	}

	public URL register(InputStreamResourceLocator locator) {
		try {
			// E.g. a start time of 1000 and counter value 7 give /pcngDynamicResource/1000.<safe
			// name>.7; the counter alone keeps paths unique within one run.
			String relativePath = DYNAMIC_RESOURCE_START + DYNAMIC_START + "." + PCNGUtil.toSafeFileName(locator.getDescriptiveFileName(), true) + "." + nextDynamicResourceId();
			URL u = new URL(PCNGURLConnection.PROTOCOL + relativePath);
			dynamicLocators.put(relativePath, locator);
			return u;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		// Reached only if the URL could not be built, and then nothing has been put into the map.
		return null;
	}

	public void registerAndInvoke(InputStreamResourceLocator locator, CallBack_WithException<URL> callBack) throws Exception {
		URL u = register(locator);
		try {
			callBack.onCallBack(u);
		} finally {
			remove(u);
		}
	}

	protected InputStreamResourceLocator find(URL u) {
		return dynamicLocators.get(PCNGURLConnection.getRealtivePath(u, null));
	}

	public InputStreamResourceLocator remove(URL u) {
		return dynamicLocators.remove(PCNGURLConnection.getRealtivePath(u, null));
	}
}
