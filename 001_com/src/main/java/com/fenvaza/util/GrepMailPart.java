/*
 * Command-line tool that prints the body lines of MIME parts read from a fixed input file. It
 * keeps only parts whose Content-Type and Content-Transfer-Encoding equal the first and second
 * arguments.
 */
package com.fenvaza.util;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;

public class GrepMailPart {

	public static void main(String[] args) throws Exception {

		String contentType = args[0];

		String encoding = args[1];

		boolean wantedPart = false;

		boolean partContentStarted = false;

		String inPartId = null;

		LineNumberReader lnr = new LineNumberReader(new InputStreamReader(new FileInputStream("/tmp/1")));

		String line;

		while ((line = lnr.readLine()) != null) {

			line = line.trim();

			// A line starting with "--" opens the next part; the closing one, also ending with "--",
			// ends the last.
			if (line.startsWith("--")) {

				partContentStarted = false;

				wantedPart = true;

				inPartId = line.endsWith("--") ? null : line;

				continue;

			}

			if (inPartId != null) {

				if (!partContentStarted) {

					// The first blank line ends a part's headers. A part with no Content-Type or
					// encoding header stays wanted.
					if (line.length() == 0) {

						partContentStarted = true;

						continue;

					}

					// Each value is compared as the single token after the header name. So
					// "Content-Type: text/plain; charset=x" yields "text/plain;" and does not
					// match "text/plain".
					String[] pp = line.split(" ");

					if (pp[0].equalsIgnoreCase("Content-Type:")) {

						if (pp.length < 2 || !pp[1].equals(contentType)) {

							wantedPart = false;

						}

						continue;

					}

					if (pp[0].equalsIgnoreCase("Content-Transfer-Encoding:")) {

						if (pp.length < 2 || !pp[1].equals(encoding)) {

							wantedPart = false;

						}

						continue;

					}

					continue;

				} else {

					if (wantedPart) {

						System.out.println(line);

					}

				}

			}

		}


	}


}
