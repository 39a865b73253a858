/*
 * Holds one message for accumulation and counts its repeats. Two entries match by key, ignoring
 * case, or by content when there is no key. An entry carrying either of two marker texts in any
 * field is not accumulated.
 */
package com.fenvaza.util;

import java.util.Date;

class AccumulatedContent {
	String subject;
	String content;
	String msgKey;
	/**
	 * Records the creation time. The count starts at one for the first occurrence.
	 */
	Date date = new Date();
	int count = 1;
	
	public AccumulatedContent(String subject, String content, String msgKey) {
		if (subject == null) subject = "none";
		this.subject = subject;
		this.content = content;
		this.msgKey =  msgKey;
	}
	
	public void increase() {
		count ++;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof AccumulatedContent) {
			AccumulatedContent ac = (AccumulatedContent)obj;
			// Matching prefers msgKey. When both key and content are null, only the same instance
			// matches.
			if (msgKey != null) {
				return msgKey.equalsIgnoreCase(ac.msgKey);
			} else if (content != null) {
				return content.equals(ac.content);
			} 
		} else if (obj instanceof String) {
			// Against a plain String, the key comparison is case-sensitive, unlike the comparison
			// with another entry.
			if (this.msgKey != null) {
				return msgKey.equals(obj);
			} else if (this.content != null) {
				return content.equals(obj);
			}
		}
		return super.equals(obj);
	}
	
	public boolean isAccumulateable() {
		if (isAccumulateable(subject, "No-Accumulation: ", "CRITICAL ERRORS: ")
				&&
		    isAccumulateable(content, "No-Accumulation: ", "CRITICAL ERRORS: ")
		    	&&
			isAccumulateable(msgKey, "No-Accumulation: ", "CRITICAL ERRORS: ")
			) {
			return true;
		}
		return false;
	}
	
	private static boolean isAccumulateable(String s, String signature, String ...otherSignatures) {
		// A null field never blocks accumulation.
		if (s != null) {
			if (s.contains(signature)) {
				return false;
			} else if (otherSignatures != null) {
				for (String otherS : otherSignatures) {
					if (s.contains(otherS)) return false;
				}
			}
		}
		return true;
	}
}
