/*
 * Reads scp lines like its parent, but the payload is the target text itself rather than a file or
 * command it names, and the parser is not used; the payload's bytes are that text encoded with the
 * platform default charset.
 */
package com.fenvaza.util.kaldi.io;

import com.fenvaza.util.PCNGUtil;
import com.fenvaza.util.kaldi.io.payload.Payload;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class TextArkDataReader extends
		ScpArkDataReader<TextArkDataReader.TextPayload> {

	public static class TextPayload implements Payload {

		private String target;

		public TextPayload(String target) {
			this.target = target;
		}

		@Override
		public void save(OutputStream out) throws Exception {
			// Copies the encoded text to out.
			PCNGUtil.readAll(this.openRawStream(), out);
		}

		@Override
		public long getSize() throws Exception {
			// Counts the bytes openRawStream yields, using the same encoding.
			return target.getBytes().length;
		}

		@Override
		public InputStream openRawStream() throws Exception {
			return new ByteArrayInputStream(target.getBytes());
		}

		public String getTextData() {
			return target;
		}
	}

	@Override
	protected TextPayload getPayload(String target) throws Exception {
		return new TextPayload(target);
	}

}
