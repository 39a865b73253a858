package com.fenvaza.util.zip;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.fenvaza.util.PCNGUtil;

/**
 * Zip archive helpers.
 */
public class ZipUtil {

	/** Unpacks every entry of the zip file into the folder, creating folders as needed. */
	public static void unzip(File zip, File dest) throws IOException {
		String root = dest.getCanonicalPath() + File.separator;
		try (InputStream fin = new FileInputStream(zip); ZipInputStream zin = new ZipInputStream(fin)) {
			for (ZipEntry e = zin.getNextEntry(); e != null; e = zin.getNextEntry()) {
				File f = new File(dest, e.getName());
				if (!f.getCanonicalPath().startsWith(root))
					throw new IOException("Entry outside the target folder: " + e.getName());
				if (e.isDirectory()) {
					f.mkdirs();
					continue;
				}
				f.getParentFile().mkdirs();
				try (OutputStream out = new FileOutputStream(f)) {
					PCNGUtil.readAll(zin, out);
				}
			}
		}
	}
}
