/*
 * Decides whether a relative path should skip local caching: empty paths, .md5sum files and any
 * path ending in a registered suffix always do. Otherwise the pcng.blind.disable.local.cache
 * setting decides, defaulting to false.
 */
package com.fenvaza.util.url.pcng;

import com.fenvaza.util.PCNGConfig;
import com.fenvaza.util.StringUtil;

import java.util.HashSet;

public class PCNGURLCacheManagement {

	private final static PCNGURLCacheManagement instance = new PCNGURLCacheManagement();

	private HashSet<String> notCacheableSuffix = new HashSet<String>();

	private PCNGURLCacheManagement() {
	}

	public void addNotCacheableSuffix(String suffix) {
		notCacheableSuffix.add(suffix);
	}

	public boolean isNotCacheable(String relativePath) {
		if (StringUtil.getInstance().isEmpty(relativePath)) {
			return true;
		}
		if (relativePath.endsWith(".md5sum")) {
			return true;
		}
		for (String suffix : notCacheableSuffix) {
			if (relativePath.endsWith(suffix)) {
				return true;
			}
		}
		// Consulted only after no suffix matched; a true value turns caching off for every
		// remaining path.
		return PCNGConfig.getInstance().getConfigAsBoolean("pcng.blind.disable.local.cache", false);
	}

	public static PCNGURLCacheManagement getInstance() {
		return instance;
	}
}
