/*
 * Reads an scp text file whose lines are "uttId target". The target is either a command ending in
 * '|', whose whole output is buffered in memory, or a file path with an optional ":offset". Each
 * payload is parsed through an obtainer that opens the target, and the parser decides whether and
 * when to call it. A missing file is looked for under the same name next to the scp file.
 * Subclasses can override getPayload to build payloads another way.
 */
package com.fenvaza.util.kaldi.io;

import com.fenvaza.util.CommandLineUtil;
import com.fenvaza.util.ExternalCmd;
import com.fenvaza.util.ObjectObtainer;
import com.fenvaza.util.PCNGUtil;
import com.fenvaza.util.kaldi.io.entries.ScpEntry;
import com.fenvaza.util.kaldi.io.entries.ScpEntryImpl;
import com.fenvaza.util.kaldi.io.payload.Payload;
import com.fenvaza.util.kaldi.io.payload.PayloadParser;
import com.fenvaza.util.kaldi.io.payload.RawBytesPayload;
import com.fenvaza.util.kaldi.io.payload.RawBytesPayloadParser;
import com.fenvaza.util.os.CommandRunnerUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;

import org.apache.log4j.Logger;

public class ScpArkDataReader<T extends Payload> extends
		AbstractArkDataReader<T> {
	private static final Logger logger = Logger
			.getLogger(ScpArkDataReader.class);
	public static final String SCP = "scp";

	private String scp;
	private java.io.LineNumberReader lnr;
	private String currentLine;
	protected PayloadParser<T> parser;

	public ScpArkDataReader() {
		super(SCP);
	}

	@Override
	protected void doConfig(String[] parts, PayloadParser<T> parser)
			throws Exception {
		this.scp = parts[0];
		this.parser = parser;
	}

	@Override
	public ScpEntry<T> next() throws Exception {
		// Opened lazily, and again after close, so reading restarts from the first line.
		if (lnr == null) {
			lnr = new LineNumberReader(new InputStreamReader(
					CommandLineUtil.open4Read(scp)));
		}
		while ((currentLine = lnr.readLine()) != null) {
			currentLine = currentLine.trim();
			if (currentLine.length() == 0) {
				continue;
			}
			int i = currentLine.indexOf(" ");
			// The line is already trimmed, so this effectively rejects lines with no space.
			if (i < 1) {
				logger.warn("Ignored invalid line from scp? No space found. Line: |"
						+ currentLine + "|, scp: |" + scp + "|");
				continue;
			}
			String uttId = currentLine.substring(0, i);
			// Everything after the first space, extra spaces included; e.g. "utt1 /d/a.ark:1234"
			// gives target "/d/a.ark:1234".
			final String target = currentLine.substring(i + 1);
			return new ScpEntryImpl<T>(uttId, getPayload(target));
		}
		return null;
	}

	protected T getPayload(final String target) throws Exception {

		return this.parser.parse(new ObjectObtainer<InputStream>() {
			@Override
			public InputStream obtain() throws Exception {
				return openTarget(target);
			}
		}, null);
	}

	private InputStream openTarget(String target) throws Exception {
		if (target.endsWith("|")) {
			// E.g. "cat x.ark |" runs "cat x.ark".
			String _target = target.substring(0, target.length() - 1).trim();
			return new ByteArrayInputStream(
					CommandRunnerUtil.execute4Output2(new ExternalCmd(true,
							_target)));
		}

		long start = 0;
		// The last colon is used so earlier colons stay in the path; "/d/a.ark:1234" gives file
		// "/d/a.ark" and start 1234. A path that has a colon but no numeric offset makes parseLong
		// throw.
		int i = target.lastIndexOf(":");
		String file;
		if (i < 0) {
			file = target;
		} else {
			file = target.substring(0, i);
			start = Long.parseLong(target.substring(i + 1));
		}
		java.io.File f = new java.io.File(file);
		if (!f.exists()) {
			// Falls back to the same file name in the scp's directory; if that is also missing,
			// the original path is opened as given.
			f = new File(new File(scp).getParentFile(), f.getName());
			if (f.exists()) {
				logger.warn("Mapped" + file + " to " + f.getAbsolutePath());
				file = f.getAbsolutePath();
			}
		}
		InputStream fis = CommandLineUtil.open4Read(file);
		if (start > 0) {
			PCNGUtil.skip(fis, start);
		}
		return fis;
	}

	@Override
	public void close() throws IOException {
		if (lnr != null) {
			lnr.close();
			lnr = null;
		}
	}

	@Override
	public ArkDataReader createNew() throws Exception {
		// getClass keeps the subclass type, which therefore needs a no-arg constructor; the copy
		// shares scp and parser and starts unopened.
		ScpArkDataReader n = getClass().getDeclaredConstructor().newInstance();
		n.scp = scp;
		n.parser = this.parser;
		return n;
	}

	@Override
	public String toProtcolString() {
		return SCP + ArkDataReader.FIELD_SEPARATOR_STR + scp;
	}

	public String getCurrentLine() {
		return currentLine;
	}

	@Override
	public long lastModified() {
		// Reflects the scp file only, not the files it points to.
		return new java.io.File(scp).lastModified();
	}

	/**
	 * Returns the id of the entry after the first match, or null if the id is missing or belongs
	 * to the last entry.
	 */
	public static String getNextUttId(java.io.File scp, String uttId)
			throws Exception {

		ScpArkDataReader<RawBytesPayload> s = new ScpArkDataReader<RawBytesPayload>();
		s.config(SCP + ArkDataReader.FIELD_SEPARATOR_STR
				+ scp.getAbsolutePath(),
				new RawBytesPayloadParser());
		try {
			ScpEntry<RawBytesPayload> entry;
			boolean wantNextEntry = false;
			while ((entry = s.next()) != null) {
				if (wantNextEntry) {
					return entry.getUttId();
				}
				if (entry.getUttId().equals(uttId)) {
					wantNextEntry = true;
				}
			}
			return null;
		} finally {
			s.close();
		}
	}

	protected String getScp() {
		return scp;
	}
}
