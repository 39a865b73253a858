package com.fenvaza.util;

import java.io.File;
import java.nio.file.Files;

/**
 * Writes config files for the tests and loads PCNGConfig from one, with its storage in the same
 * temp folder.
 */
public class ConfigFiles
{
	public static File write(File dir, String name, String... lines) throws Exception
	{
		File f = new File(dir, name);
		Files.write(f.toPath(), (String.join("\n", lines) + "\n").getBytes("ISO-8859-1"));
		return f;
	}

	/** Loads the singleton from dir/pcng.config, which gets the given lines plus a storage folder. */
	public static PCNGConfig init(File dir, String... lines) throws Exception
	{
		File storage = new File(dir, "storage");
		storage.mkdirs();
		String[] all = new String[lines.length + 2];
		all[0] = "quavibex.storage.location=" + storage.getAbsolutePath();
		all[1] = "pcng.tmp.dir=" + new File(dir, "tmp").getAbsolutePath();
		System.arraycopy(lines, 0, all, 2, lines.length);
		PCNGConfig.getInstance().init(write(dir, "pcng.config", all).getAbsolutePath());
		return PCNGConfig.getInstance();
	}
}
