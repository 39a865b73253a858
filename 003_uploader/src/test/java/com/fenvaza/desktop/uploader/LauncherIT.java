package com.fenvaza.desktop.uploader;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The laid-out folder target/pcng started as the README does, through the launcher. */
public class LauncherIT {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void launcherStartsUploaderFromLib() throws Exception {
		File home = tmp.getRoot();
		// only bin/ on the class path: the uploader, SWT and the stand-ins come from lib/ through the launcher's loader
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + home, "-cp", "bin",
				"com.fenvaza.launcher.Launcher", "com.fenvaza.desktop.uploader.BrowserBasedControl")
				.directory(new File("target/pcng")).inheritIO().start();
		try {
			File profile = new File(home, ".mozilla/eclipse/prefs.js");
			for (int i = 0; i < 300 && !profile.exists() && p.isAlive(); i++)
				Thread.sleep(100);
			assertTrue("profile made through the stand-in delegate", profile.exists());
			Thread.sleep(2000);
			assertTrue("still running from the tray", p.isAlive());
		} finally {
			p.destroy();
		}
	}
}
