/*
 * Names the three recipient types used in the combo string; map converts a javax.mail recipient
 * type, returning to for null or any other type.
 */
package com.fenvaza.emailling;

import javax.mail.Message;

public enum EmailTargetType {
	to, cc, bcc;

	/**
	 * Translates <code>RecipientType</code> into its corresponding
	 * <code>EmailTargetType</code>
	 */
	public static EmailTargetType map(Message.RecipientType rt) {
		if (Message.RecipientType.TO.equals(rt)) {
			return to;
		} else if (Message.RecipientType.CC.equals(rt)) {
			return cc;
		} else if (Message.RecipientType.BCC.equals(rt)) {
			return bcc;
		}
		return to;
	}
}
