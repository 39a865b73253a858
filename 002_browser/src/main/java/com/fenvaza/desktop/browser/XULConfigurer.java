/*
 * Contract for preparing XULRunner inside a given parent directory.
 */
package com.fenvaza.desktop.browser;

import java.io.File;

interface XULConfigurer {

	void config(File parent) throws Exception;
}
