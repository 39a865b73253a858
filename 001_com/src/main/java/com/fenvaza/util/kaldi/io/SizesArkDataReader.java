/*
 * Pairs a sizes text file of "uttId size [comment]" lines with a raw dump of the payloads stored
 * back to back. Each entry's offset in the dump is the running total of the sizes before it.
 * Entries whose comment contains IGNORE are skipped, but their bytes still count toward the
 * offset. Payloads read their slices lazily from one shared RandomAccessFile. The reader always
 * reports itself unsorted, so duplicate filtering in KaldiArkCmd applies to it.
 */
package com.fenvaza.util.kaldi.io;

import com.fenvaza.util.ObjectObtainer;
import com.fenvaza.util.io.RandomAccessFileInputStream;
import com.fenvaza.util.io.WrappedInputStream;
import com.fenvaza.util.kaldi.io.entries.ScpEntry;
import com.fenvaza.util.kaldi.io.entries.ScpEntryImpl;
import com.fenvaza.util.kaldi.io.payload.PayloadParser;
import com.fenvaza.util.kaldi.io.payload.RawBytesPayload;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.RandomAccessFile;

public class SizesArkDataReader extends AbstractArkDataReader<SizesArkDataReader.MyRawBytesPayload> {

	/**
	 * An inner, non-static class, so each payload keeps its reader and shares its open dump file;
	 * it also records its byte offset and comment.
	 */
	public class MyRawBytesPayload extends RawBytesPayload {

		
		private long start;
		private String comment;
		public MyRawBytesPayload(
				ObjectObtainer<InputStream> bodyStream, long start, long size, String comment) {
			super(bodyStream, size);
			this.start = start;
			this.comment = comment;
		}
		public long getStart() {
			return start;
		}
		public String getComment() {
			return comment;
		}
		
	}
	public static final String SIZES = "sizes";

	private String sizesFile;
	private String rawDataDump;

	private LineNumberReader sizesFileReader;
	private RandomAccessFile rawDataDumpReader;

	/**
	 * Byte offset in the dump where the next entry starts; a new reader starts at 0.
	 */
	private long readLoc = 0L;

	public SizesArkDataReader() {
		super(SIZES);
	}

	public SizesArkDataReader(String sizesFile, String rawDataDump)throws Exception {
		this();
		init(sizesFile, rawDataDump);
	}

	public void init(String sizesFile, String rawDataDump) throws Exception {
		this.sizesFile = sizesFile;
		this.rawDataDump = rawDataDump;
		sizesFileReader = new LineNumberReader(new FileReader(
				this.sizesFile));
		rawDataDumpReader = new RandomAccessFile(this.rawDataDump, "r");
	}

	@Override
	protected void doConfig(String[] parts, PayloadParser<MyRawBytesPayload> parser)
			throws Exception {
		doConfig(parts);
	}

	public void doConfig(String[] parts) throws Exception {
		// parts[0] is the sizes file and parts[1] the dump, as in "sizes:a.sizes,a.raw"; fewer
		// than two parts throws.
		init(parts[0], parts[1]);
	}

	@SuppressWarnings("resource")
	@Override
	public ScpEntry<MyRawBytesPayload> next() throws Exception {
		String line;

		while ((line = sizesFileReader.readLine()) != null) {
			// Empty lines are skipped without moving the offset.
			if (line.length() == 0) {
				continue;
			}
			// Fields are split on single spaces, and ss[1] must parse as a long.
			String[] ss = line.split(" ");
			String uttId = ss[0];
			final long size = Long.parseLong(ss[1]);
			final long myStart = readLoc;
			// E.g. sizes 100, 50 and 30 give starts 0, 100 and 150.
			readLoc += size;
			String comment = null;
			if (ss.length > 2) {
				// The comment is the rest of the line after the second field, inner spaces kept.
				comment = line.substring(uttId.length() + 1 + ss[1].length()
						+ 1);

				// The match ignores case, and readLoc has already advanced, so later offsets stay
				// aligned.
				if (comment.toUpperCase().contains("IGNORE")) {
					log("Ignoring " + uttId);
					continue;
				}
			}
			MyRawBytesPayload t = new MyRawBytesPayload(
					new ObjectObtainer<InputStream>() {
						@Override
						public InputStream obtain() throws Exception {
							// Every payload reads its slice from the same RandomAccessFile, from
							// myStart for size bytes; closing the slice leaves the file open.
							return new WrappedInputStream(new RandomAccessFileInputStream(
									rawDataDumpReader, myStart, size), true);
						}

					}, myStart, size, comment);

			return new ScpEntryImpl<MyRawBytesPayload>(uttId, t);

		}

		return null;
	}

	@Override
	public ArkDataReader createNew() throws Exception {
		// Opens both files again and starts at offset 0.
		SizesArkDataReader n = new SizesArkDataReader();
		n.init(sizesFile, rawDataDump);
		return n;

	}

	@Override
	public void close() throws IOException {
		if (sizesFileReader != null) {
			sizesFileReader.close();
			sizesFileReader = null;
		}
		if (rawDataDumpReader != null) {
			rawDataDumpReader.close();
			rawDataDumpReader = null;
		}
	}

	public String getSizesFile() {
		return sizesFile;
	}

	public String getRawDataDump() {
		return rawDataDump;
	}

	public LineNumberReader getSizesFileReader() {
		return sizesFileReader;
	}

	public RandomAccessFile getRawDataDumpReader() {
		return rawDataDumpReader;
	}

	public long getReadLoc() {
		return readLoc;
	}

	@Override
	public String toProtcolString() {
		// Rebuilds "sizes:<sizes file>,<dump>", a string config accepts.
		return SIZES + FIELD_SEPARATOR_STR + sizesFile + SUB_FIELD_SEPARATOR
				+ rawDataDump;
	}

	@Override
	public boolean isSorted() {
		return false;
	}

	@Override
	public long lastModified() {
		return new File(this.sizesFile).lastModified();
	}

}
