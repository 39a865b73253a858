/*
 * Rewrites Velocity template text line by line. process trims every line and appends each run of
 * consecutive # lines to the line before it. mapBackVelocityTags restores ${...} references and &&
 * that were URL- or HTML-escaped, and pulls lines starting with } onto the previous line. main
 * runs process from the source given by the first argument to the destination given by the second.
 * Both methods close the given reader and writer before returning.
 */
package com.fenvaza.util;

import com.fenvaza.util.closers.CloseHelper;

import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PreprocessVelocityTemplate {

    public static void main(String[] args) throws Exception {
        System.err.println("Preprocess and close " + args[0] + " -> " + args[1]);
        CloseHelper closer = new CloseHelper();
        try {
            // InputStreamReader and OutputStreamWriter use the platform default charset here.
            process(closer.add2(new InputStreamReader(closer.add2(CommandLineUtil.open4Read(args[0])))),
                    closer.add2(new OutputStreamWriter(closer.add2(CommandLineUtil.open4Write(args[1])))));
        } finally {
            closer.close();
        }
    }
    
	/**
	 * Join consecutive velocity instruction lines (starting with #) into a single line
	 * 
	 * @param in
	 * @param out
	 * @throws Exception
	 */
	public static void process(Reader in, Writer out) throws Exception {
		CloseHelper closer = new CloseHelper();
		try {
			LineNumberReader lnr = closer.add2(new LineNumberReader(closer.add2(in)));
			closer.add2(out);

			// Tracks whether the buffered line already ends with a directive, which decides
			// whether a separating space is needed.
			boolean prevlineWasInstuction = false;
			String prevline = null;
			String line;
			while ((line = lnr.readLine()) != null) {
				line = line.trim();
				if(line.startsWith("#")){
					if(prevline==null){
						prevline = line;
					}else{
						// After a blank line, the blank is written out as a newline and the
						// directive starts the new buffered line, since "" + line is just line.
						if(prevline.length()==0){
							out.write("\n");
						}else if(!prevlineWasInstuction){
							line = " "+line;
						}
						prevline += line;
					}
					prevlineWasInstuction = true;
				}else{
					// Each line is held back until the next line shows whether a directive must be
					// appended to it.
					if(prevline!=null){
						out.write(prevline);
						out.write("\n");
					}
					
					prevline = line;
					prevlineWasInstuction = false;
				}
			}
			// The last line is written without a trailing newline.
			if(prevline!=null){
				out.write(prevline);
			}
		} finally {
			closer.close();
		}
	}
	
	/**
	 * Fix the velocity tags that have been escaped by some tooling functions
	 * 
	 * @param in
	 * @param out
	 * @throws Exception
	 */
	public static void mapBackVelocityTags(Reader in, Writer out) throws Exception {
		CloseHelper closer = new CloseHelper();
		try {
			HashMap<Pattern, ObjectCallBack<Matcher, String>> pp = new HashMap<Pattern, ObjectCallBack<Matcher, String>>();
			// %7B and %7D are the URL encodings of { and }, so "$%7Bname%7D" becomes "${name}".
			// The group stops at the first %, so any other escape inside the braces prevents a
			// match.
			pp.put(Pattern.compile("\\$%7B([^%]*)%7D", Pattern.CASE_INSENSITIVE), new ObjectCallBack<Matcher, String>() {
				@Override
				public String get(Matcher m) throws Exception {
					return "${" + m.group(1) + "}";
				}
			});
			// &amp; is the HTML entity for &, so an escaped pair becomes && again, while a single
			// &amp; is left alone.
			pp.put(Pattern.compile("&amp;&amp;", Pattern.CASE_INSENSITIVE), new ObjectCallBack<Matcher, String>() {
				@Override
				public String get(Matcher m) throws Exception {
					return "&&";
				}
			});

			LineNumberReader lnr = closer.add2(new LineNumberReader(closer.add2(in)));
			closer.add2(out);

			String prevLine = null;
			String line;
			while ((line = lnr.readLine()) != null) {
				boolean joinWithPrevLine = false;
				// Each pattern runs on the line already rewritten by the previous one, and HashMap
				// iteration order is unspecified.
				for (Pattern p : pp.keySet()) {
					int findStart = 0;
					StringBuffer sb = new StringBuffer();
					Matcher m = p.matcher(line);
					while (m.find()) {
						sb.append(line.substring(findStart, m.start()));
						sb.append(pp.get(p).get(m));
						findStart = m.end();
					}
					// sb stays empty when nothing matched, leaving line unchanged. Every
					// replacement is non-empty, so any match makes sb non-empty.
					if (sb.length() > 0) {
						sb.append(line.substring(findStart));
						line = sb.toString();
					}

				}

				// A line whose trimmed text starts with } is written right after the previous one
				// with no newline in between.
				if (line.trim().startsWith("}")) {
					joinWithPrevLine = true;
				}

				if(!joinWithPrevLine&&prevLine!=null){
					out.write("\n");
				}
				
				out.write(line);
				prevLine = line;
			}
			// The output always ends with a newline, even for empty input. Each line except the
			// first and the joined ones is preceded by a newline.
			out.write("\n");
		} finally {
			closer.close();
		}
	}

}
