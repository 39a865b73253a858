/*
 * An OutputStream that passes every byte to the wrapped stream and also watches the text for a
 * regex. It builds up the current line, and each time the whole buffer matches it calls onFound
 * with that text. A null or empty pattern turns watching off, and the pattern can be replaced
 * while the stream is in use.
 */
package com.fenvaza.util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.regex.Pattern;

public class LineFilteringOutputStream extends OutputStream {

	private OutputStream realOut;
	private Pattern watchedPattern;
	private CallBack_WithException<String> onFound;
	private StringBuffer sb = new StringBuffer();

	public LineFilteringOutputStream(OutputStream realOut, String watchedPattern, CallBack_WithException<String> onFound) throws Exception{
		this.realOut = realOut;
		this.onFound = onFound;
		setWatchedPattern(watchedPattern);
	}

	@Override
	public void write(int b) throws IOException {
		realOut.write(b);

		// The field is read once into a local, so a pattern change made during this write does not
		// affect it.
		Pattern p = watchedPattern;
		if (p != null) {
			// Each byte is cast straight to a char, so a multibyte character is seen as several
			// chars.
			char c = (char)b;
			sb.append(c);
			// matches() needs the whole buffer to fit. With ".*ERROR", writing "x ERROR" fires on
			// the final 'R', and the buffer then starts empty again.
			if (p.matcher(sb).matches()) {
				
				try {
					onFound.onCallBack(sb.toString());
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				
				sb = new StringBuffer();
			}
			else if (c == '\n') {
				sb = new StringBuffer();
			}
			
		}		
	}

	@Override
	public void flush() throws IOException {
		realOut.flush();
	}

	@Override
	public void close() throws IOException {
		realOut.close();
	}

	public void setWatchedPattern(String regex) throws Exception {
		if (StringUtil.getInstance().isEmpty(regex)) {
			this.watchedPattern = null;
		}
		else {
			this.watchedPattern = Pattern.compile(regex);
		}
	}
}
