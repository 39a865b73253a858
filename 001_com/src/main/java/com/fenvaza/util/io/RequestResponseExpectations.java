/*
 * Parses a semicolon-separated script into read and write steps and runs them in order against an
 * input/output stream pair. A read step fails with a `RuntimeException` unless the received text
 * equals the expected string or fully matches it as a regex. A write step sends the string.
 * Because `lineTerminated` is true, each step works on one newline-ended line.
 */
package com.fenvaza.util.io;

import com.fenvaza.util.PCNGUtil;
import com.fenvaza.util.StringUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class RequestResponseExpectations {
    private static final Logger logger = Logger.getLogger(RequestResponseExpectations.class);

    
	private abstract class ExpectationBase implements Expectation {
		protected String expect;
		public ExpectationBase(String expect){
			this.expect = expect;
		}
	}
	
	private interface Expectation {
		void run(InputStream in, OutputStream out) throws Exception;
	}
	
	private class ReadExpectation extends ExpectationBase {
		protected Pattern pattern;
		
		public ReadExpectation(String expect) {
			super(expect);
			
			// If compiling the pattern fails, `pattern` stays null and only an exact match is
			// accepted.
			try {
				// See if it's a pattern
				pattern = Pattern.compile(this.expect);
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public void run(InputStream in, OutputStream out) throws Exception {			
			String received;
			if(lineTerminated) {
				byte [] buf = PCNGUtil.readTill(in, '\n', 0);
				received = new String(buf);
			}else {
				// Without line termination, exactly as many bytes as the expected string's length
				// are read; a short read is an error.
				byte[] buf = new byte[expect.length()]; 
				int len = PCNGUtil.readAll(in, buf);
				if (len != buf.length)
					throw new RuntimeException("Expect to read " + buf.length + ". Got " + len);
				received = new String(buf, 0, len);
			}
			
			if(expect.equals(received))
				return;
			
			if(pattern != null) {
				Matcher m = pattern.matcher(received);
				if(m.matches()) {
					return;
				}
			}
			throw new RuntimeException("Expected to receive |" + expect + "|. Received |" + received + "|");
		}
	}
	
	private class WriteExpectation extends ExpectationBase {
		public WriteExpectation(String expect) {
			super(expect);
		}
		
		@Override
		public void run(InputStream in, OutputStream out) throws Exception {
			out.write(expect.getBytes());
			if(lineTerminated) {
				out.write('\n');
			}
		}
	}

	private boolean lineTerminated = true;
	private List<Expectation> expectations = new ArrayList<Expectation>();
	
	public RequestResponseExpectations(String s) {
		if(s != null) {
			for(String ss : s.split(";")) {
				addSingleExpectation(ss);
			}
		}
	}
	
	public void addSingleExpectation(String ss) {
		if(StringUtil.getInstance().isEmpty(ss))
			return;
		ss = ss.trim();
		
		// A trailing "|" is tested first, so "|abc|" becomes a write of "|abc". A leading "|"
		// alone marks a read, and any other step is also a read.
		if(ss.endsWith("|")) {
			expectations.add(new WriteExpectation(ss.substring(0, ss.length() - 1).trim()));
		}else if(ss.startsWith("|")) {
			expectations.add(new ReadExpectation(ss.substring(1).trim()));
		}else {
			expectations.add(new ReadExpectation(ss));
		}
	}
	
	public void check(InputStream in, OutputStream out) throws Exception {
		logger.debug("Checking " + expectations.size() + " read/write expectations...");
		for (Expectation expect : expectations) {
			expect.run(in, out);
		}
	}
}
