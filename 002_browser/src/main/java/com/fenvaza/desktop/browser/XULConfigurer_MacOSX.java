/*
 * Supplies the macOS XULRunner disk image address to the shared download flow; unlike the other
 * configurers, no system property can replace it.
 */
package com.fenvaza.desktop.browser;

import java.io.File;

class XULConfigurer_MacOSX  extends AbstractConfigurer{
	private static final String XULRUNNER_OSX = "https://releases.mozilla.org/pub/mozilla.org/xulrunner/releases/1.9.2/runtimes/xulrunner-1.9.2.en-US.mac-pkg.dmg";

	@Override
	protected void extract(File xulrunner, File parent) throws Exception {
		//TODO: please add your extract code
	}

	@Override
	protected String getDownloadURL() {
		return XULRUNNER_OSX;
	}
	
}
