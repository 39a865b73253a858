/*
 * Replaces ampersands and at signs with the words and and at; removeAllSpecialChar also turns any
 * character other than ASCII letters, digits, space and underscore into an underscore. Empty input
 * is returned unchanged.
 */
package com.fenvaza.util;

public class UrlSafeUtil {
	public static String removeBasicSpecialChar(String s) {
		if(StringUtil.getInstance().isEmpty(s)==true) {
			return s;
		}
	
		s = s.replace("&", " and ");
		s = s.replace("@", " at ");
		return s;
	}
	
	public static String removeAllSpecialChar(String s) {
		if(StringUtil.getInstance().isEmpty(s)==true) {
			return s;
		}
		
		s = removeBasicSpecialChar(s);
		
		StringBuilder sb = new StringBuilder();
		// Example: "a&b!" becomes "a and b!" and then "a and b_".
		for(int i=0; i<s.length(); i++) {
			char cc = s.charAt(i);
			if('a'<=cc && cc<='z') {
				sb.append(cc);
			}else if('A'<=cc && cc<='Z') {
				sb.append(cc);
			}else if('0'<=cc && cc<='9') {
				sb.append(cc);
			}else if(' ' == cc || '_' == cc) {
				sb.append(cc);
			}else {
				sb.append("_");
			}
		}
		return sb.toString();
	}

}
