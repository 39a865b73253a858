package com.fenvaza.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

/**
 * Writes a class as a jar, so that it can be run elsewhere with "java -cp that.jar". Only the
 * class's own class file goes in: it must need nothing beyond the JDK.
 */
public class ClassDump {

	/**
	 * The jar is finished and flushed; out is left open for its owner to close.
	 */
	public static void dump(Class<?> c, OutputStream out) throws IOException {
		String path = c.getName().replace('.', '/') + ".class";
		InputStream in = c.getResourceAsStream("/" + path);
		if (in == null) {
			throw new IOException("No class file found for " + c.getName());
		}
		JarOutputStream jar = new JarOutputStream(out);
		try {
			jar.putNextEntry(new ZipEntry(path));
			in.transferTo(jar);
			jar.closeEntry();
		} finally {
			in.close();
		}
		jar.finish();
		jar.flush();
	}
}
