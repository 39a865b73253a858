/*
 * Starts a program through a fresh class loader. main builds a URLClassLoader over the bin
 * directory and every file in lib, loads the class named by the first argument, and calls its
 * launch with the remaining arguments. The new loader's parent is the loader of Launcher itself,
 * so any class that loader can already reach is found there first.
 */
package com.fenvaza.launcher;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;

public class Launcher {

	/** Loads the Launchable named by the first argument through the new loader and hands it the rest. */
	public static void main(String[] args) throws Exception {
		Launchable l = (Launchable) makeNewCLassLoader().loadClass(args[0]).getDeclaredConstructor().newInstance();
		l.launch(Arrays.copyOfRange(args, 1, args.length));
	}

	private static URLClassLoader makeNewCLassLoader() throws MalformedURLException {
		// the bin directory followed by every entry of lib
		ArrayList<URL> al = new ArrayList<URL>();
		al.add(new File("bin").toURI().toURL());

		// listFiles returns null when lib is missing or is not a directory, and then only bin is
		// used.
		File[] files = new File("lib").listFiles();
		if (files != null) {
			for (File f : files) {
				al.add(f.toURI().toURL());
			}
		}

		URLClassLoader ucl;
		ClassLoader cur = Launcher.class.getClassLoader();
		if (cur instanceof URLClassLoader) {
			URLClassLoader orig = (URLClassLoader) cur;
			ArrayList<URL> al2 = new ArrayList<URL>();
			for (URL u : orig.getURLs()) {
				al2.add(u);
			}
			al2.addAll(al);
			al = al2;

			System.out.println("Launching classpath:");
			for (URL u : al) {
				System.out.println("\t" + u);
			}

			ucl = new URLClassLoader(al.toArray(new URL[al.size()]), cur);
		} else {
			ucl = new URLClassLoader(al.toArray(new URL[al.size()]), cur);
		}
		return ucl;
	}

}
