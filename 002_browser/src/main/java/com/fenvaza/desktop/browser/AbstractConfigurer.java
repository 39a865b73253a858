/*
 * Downloads a XULRunner archive from an address the subclass supplies into a temporary file, then
 * has the subclass unpack it into the given directory; subclasses provide only the address and the
 * extraction step.
 */
package com.fenvaza.desktop.browser;

import com.fenvaza.util.PCNGUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

abstract class AbstractConfigurer implements XULConfigurer{
	@Override
	public void config(File parent) throws Exception {
		File xulrunner = File.createTempFile("xul", ".zip");
		xulrunner.deleteOnExit();
		try (InputStream in = new URL(getDownloadURL()).openStream();
				FileOutputStream out = new FileOutputStream(xulrunner)) {
			System.out.println("Downloading XULRunner from " + getDownloadURL() + " ...");
			PCNGUtil.readAll(in, out);
		}
		// The try block has already closed both streams, so the archive is fully written before
		// extraction reads it.
		System.out.println("Extracting XULRunner...");
		extract(xulrunner, parent);
		xulrunner.delete();
		System.out.println("great, xulrunner is prepared at " + parent.getAbsolutePath());
	}

	protected abstract void extract(File xulrunner, File parent) throws Exception;

	protected abstract String getDownloadURL();
}
