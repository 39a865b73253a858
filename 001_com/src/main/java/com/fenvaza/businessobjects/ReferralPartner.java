/*
 * Persistent JPA entity for a referral partner, holding a code name, display name, email, an
 * integer commission rate, a commission period in days and configuration guide text, all through
 * plain getters and setters.
 */
package com.fenvaza.businessobjects;

import javax.persistence.Entity;

@Entity
public class ReferralPartner extends AbstractBO {
	private static final long serialVersionUID = -3658853684493193790L;

	private String codeName;

	private String displayName;

	private String email;

	/**
	 * Kept exactly as the int passed to the setter; this class applies no scaling or range check.
	 */
	private int commisionRate10000;

	private int commisionPeriodInDays;

	private String configGuide;
	
	

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public int getCommisionRate10000() {
		return commisionRate10000;
	}

	public void setCommisionRate10000(int commisionRate10000) {
		this.commisionRate10000 = commisionRate10000;
	}

	public int getCommisionPeriodInDays() {
		return commisionPeriodInDays;
	}

	public void setCommisionPeriodInDays(int commisionPeriodInDays) {
		this.commisionPeriodInDays = commisionPeriodInDays;
	}

	public String getCodeName() {
		return codeName;
	}

	public void setCodeName(String codeName) {
		this.codeName = codeName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getConfigGuide() {
		return configGuide;
	}

	public void setConfigGuide(String configGuide) {
		this.configGuide = configGuide;
	}

}
