/*
 * Downloads the Windows XULRunner zip, whose address the pcng.xulrunner.url system property can
 * replace, and unzips it straight into the parent directory.
 */
package com.fenvaza.desktop.browser;

import com.fenvaza.util.zip.ZipUtil;

import java.io.File;

class XULConfigurer_Windows extends AbstractConfigurer{
	private static final String XULRUNNER_WIN = "https://releases.mozilla.org/pub/mozilla.org/xulrunner/releases/1.9.2/runtimes/xulrunner-1.9.2.en-US.win32.zip";

	@Override
	protected String getDownloadURL() {
		return System.getProperty("pcng.xulrunner.url", XULRUNNER_WIN);
	}

	@Override
	protected void extract(File xulrunner, File parent) throws Exception {
		ZipUtil.unzip(xulrunner, parent);
	}
	
}
