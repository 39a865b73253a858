package com.fenvaza.businessobjects;

import java.util.Date;

/**
 * This is a simple business object that stores preferences.<br>
 * 
 * For example, user's preferred page size is a preference. <br>
 * 
 * One can add any keyword, value pair to the preferences.
 */
public class PreferenceBO extends AbstractBO {
	private static final long serialVersionUID = -910182179161605743L;
	public static final String DISABLE_FORWARDING_WINDOW = "disable.forwarding.wnd";
	
	/**
	 * Unlike DISABLE_FORWARDING_WINDOW this key is not final, so any code can reassign it for
	 * every user of the class.
	 */
	public static String recordsPerPageStr = "recordsPerPage";
	
	/** field variables **/
	private String keyword;
	private String preferenceValue;
	private Date lastUpdate;

	/*** getter and setter methods ****/
	public String getKeyword() {
		return keyword;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	public String getPreferenceValue() {
		return preferenceValue;
	}

	public void setPreferenceValue(String preferenceValue) {
		this.preferenceValue = preferenceValue;
	}

	public Date getLastUpdate() {
		return lastUpdate;
	}

	/**
	 * The Date is stored by reference, so later changes to the passed object also change this
	 * preference.
	 */
	public void setLastUpdate(Date lastUpdate) {
		this.lastUpdate = lastUpdate;
	}
}
