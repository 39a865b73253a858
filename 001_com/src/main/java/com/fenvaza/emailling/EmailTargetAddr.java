/*
 * Pairs one recipient address with its to, cc or bcc type; the address is normalized on
 * construction, and equality and hashing look only at the address, never at the type.
 */
package com.fenvaza.emailling;

import com.fenvaza.util.email.EmailAddrUtils;

public class EmailTargetAddr {
	private String email;
	private EmailTargetType targetType;

	public EmailTargetAddr(String email, EmailTargetType targetType) {
		this.email = EmailAddrUtils.normalizeEmailAddr(email);
		this.targetType = targetType;
	}

	public String getEmail() {
		return email;
	}

	public EmailTargetType getTargetType() {
		return targetType;
	}

	public int hashCode() {
		return email.hashCode();
	}

	public boolean equals(Object obj) {
		if (obj instanceof EmailTargetAddr) {
			return email.equalsIgnoreCase(((EmailTargetAddr) obj).email);
		}
		return super.equals(obj);
	}
}
