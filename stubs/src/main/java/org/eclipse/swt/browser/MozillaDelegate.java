package org.eclipse.swt.browser;

import java.io.File;

/**
 * Stand-in for SWT's Mozilla delegate (org.eclipse.swt.browser.MozillaDelegate), which SWT 3.132
 * no longer has: every Browser is WebKitGTK there. MozillaConfig asks it by reflection for the
 * folder of the Mozilla profile; this gives ~/.mozilla/eclipse.
 */
class MozillaDelegate {

	MozillaDelegate(Browser browser) {
	}

	String getProfilePath() {
		return new File(System.getProperty("user.home"), ".mozilla/eclipse").getPath();
	}
}
