package com.fenvaza.util;

import java.util.ArrayList;
import java.util.List;

/**
 * A telephone area code with where it is used, and the codes that overlay it.
 */
public class AreaCode {
	private String code;
	private String country;
	private String state;
	private String city;
	private List<String> overlays = new ArrayList<String>();

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public void setState(String state) {
		this.state = state;
	}

	public void setCity(String city) {
		this.city = city;
	}

	/**
	 * Empty codes are left out.
	 */
	public void addOverlays(String[] codes) {
		for (String c : codes) {
			if (!StringUtil.getInstance().isEmpty(c)) {
				overlays.add(c.trim());
			}
		}
	}

	@Override
	public String toString() {
		return code + " " + country + " " + state + " " + city + (overlays.isEmpty() ? "" : " overlays " + overlays);
	}
}
