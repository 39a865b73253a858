/*
 * Command-line grep that reads lines from standard input or a file given with -i and prints every
 * regex match found in a sliding window of the most recent lines. Options are consumed from the
 * front of args until an unknown one appears, and exactly one argument, the pattern, must remain.
 * Each input line is trimmed and added to the window, the window is joined into one string, and
 * the compiled pattern is run over it. The exit status is 0 if anything matched, 2 if nothing did,
 * and 1 on bad usage.
 */
package com.fenvaza.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JGrep {
	private static void help() {
		System.err.println("Usage: " + JGrep.class.getName() + " <regex pattern> ");
	}
	
	public static void main(String[] args) throws Exception {
		int flags = 0;
		int lineCross = 1;
		String lineJoin = null;
		InputStream in = System.in;
		boolean useRegEx = true;
		
		String[] rest = new String[0];
		// Each recognised option removes itself and its value from args, so the loop always looks
		// at args[0].
		while (args.length > 0) {
			int usedParam = 0;
			if ("-dotall".equals(args[0])) {
				flags |= Pattern.DOTALL;
				usedParam = 1;
			}
			else if ("-lineCross".equals(args[0])) {
				lineCross = Integer.parseInt(args[1]);
				usedParam = 2;
			}
			else if ("-lineJoin".equals(args[0])) {
				lineJoin = args[1];
				usedParam = 2;
			}
			else if ("-i".equals(args[0])) {
				in = new FileInputStream(args[1]);

				usedParam = 2;
			}
			else if ("-regex".equals(args[0])) {
				useRegEx = Boolean.parseBoolean(args[1]);
				usedParam = 2;
			}
			
			// An unrecognised first argument stops option parsing, and whatever is left must be
			// the single pattern.
			if (usedParam <= 0) {
				break;
			}

			rest = new String[args.length - usedParam];

			System.arraycopy(args, usedParam, rest, 0, rest.length);
			args = rest;
		}
		
		if (args.length != 1) {
			help();
			System.exit(1);
		}
		
		String ps = args[0];
		if (!useRegEx) {
			// With "-regex false" the text is quoted, so characters such as "." or "*" match only
			// themselves.
			ps = Pattern.quote(ps);
		}
		Pattern p = Pattern.compile(ps, flags);
		String line;
		ArrayList<String> lines = new ArrayList<String>();
		boolean matchedSome = false;
		
		LineNumberReader lnr = new LineNumberReader(new InputStreamReader(in));
		while ((line = lnr.readLine()) != null) {
			line = line.trim();
			lines.add(line);
			// Only the last lineCross lines are kept. With lineCross 2 and input "a","b","c", the
			// third pass joins "b\nc\n", so a match inside "b" is found and printed on two passes.
			while (lines.size() > lineCross) {
				lines.remove(0);
			}
			
			StringBuilder sb = new StringBuilder();
			for (String s : lines) {
				sb.append(s);
				// The join string follows every line, including the last. The default "\n" lets a
				// pattern span lines, and -dotall lets "." cross them.
				if (lineJoin != null) {
					sb.append(lineJoin);
				}
				else {
					sb.append("\n");
				}
			}
			
			
			Matcher joinedMatcher = p.matcher(sb.toString());
			while (joinedMatcher.find()) {
				System.out.println(joinedMatcher.group());
				matchedSome = true;
			}
		}
		
		if (matchedSome) {
			System.exit(0);
		}
		else {
			System.exit(2);
		}
	}
}
