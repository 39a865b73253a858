/*
 * Rewrites every match of a regex in a string, keeping groups 1 and 3 and replacing group 2 with a
 * converter's output; text between matches is copied unchanged.
 */
package com.fenvaza.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlPatternProcessor {

	private Pattern p;

	public HtmlPatternProcessor(String regex) {
		this(Pattern.compile(regex, Pattern.MULTILINE | Pattern.CASE_INSENSITIVE));
	}

	public HtmlPatternProcessor(Pattern p) {
		this.p = p;
	}


	/**
	 * The pattern needs at least three groups. When count is given, it must hold a non-null
	 * Integer, which is incremented once per match.
	 */
	public String process(String html, Converter converter, ObjectHolder<Integer> count) throws Exception {

		int matchStart = 0;

		StringBuilder sb = new StringBuilder();

		Matcher m = p.matcher(html);

		while(m.find()) {

			sb.append(html.substring(matchStart, m.start()));

			sb.append(m.group(1));

			String target = m.group(2);

			sb.append(converter.convert(target, m));

			sb.append(m.group(3));

			matchStart = m.end(3);

			if (count != null) {

				count.value ++;

			}

		}

		sb.append(html.substring(matchStart));

		return sb.toString();

	}



	protected interface Converter {

		String convert(String target, Matcher m) throws Exception;

	}



}
