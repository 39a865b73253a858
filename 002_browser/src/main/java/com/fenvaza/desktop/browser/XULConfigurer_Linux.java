/*
 * Downloads the Linux XULRunner tarball and unpacks it with the system tar command.
 */
package com.fenvaza.desktop.browser;

import com.fenvaza.util.ExternalCmd;
import com.fenvaza.util.os.CommandRunnerUtil;

import java.io.File;

class XULConfigurer_Linux  extends AbstractConfigurer{
	private static final String XULRUNNER_LINUX = "https://releases.mozilla.org/pub/mozilla.org/xulrunner/releases/1.9.2/runtimes/xulrunner-1.9.2.en-US.linux-i686.tar.bz2";

	@Override
	protected void extract(File xulrunner, File parent) throws Exception {
		// -xjf reads a bzip2 tar archive and -C unpacks it into parent; a nonzero exit status
		// becomes a RuntimeException.
		if(0 != CommandRunnerUtil.executeCmd(new ExternalCmd("tar", "-xjf", xulrunner.getAbsolutePath(), "-C", parent.getAbsolutePath()))){
			throw new RuntimeException("Failed to extract xulrunner");
		}
	}

	@Override
	protected String getDownloadURL() {
		// When the pcng.xulrunner.url system property is set, it replaces the built-in address.
		return System.getProperty("pcng.xulrunner.url", XULRUNNER_LINUX);
	}
	
}
