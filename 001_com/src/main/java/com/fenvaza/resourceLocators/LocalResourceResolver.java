package com.fenvaza.resourceLocators;

import java.io.File;
import java.util.List;

/**
 * Finds the local files of a stored resource: the direct file, the cache file, and the usable ones.
 */
public interface LocalResourceResolver {

	File getDirectFile();

	File getLocalCacheFile();

	List<File> getUseableLocalFiles() throws Exception;

	File getUseableLocalFile() throws Exception;
}
