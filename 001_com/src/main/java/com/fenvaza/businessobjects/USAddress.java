package com.fenvaza.businessobjects;

import com.fenvaza.businessobjects.faces.USAddressFace;

/**
 * An address with a state.
 */
public class USAddress extends Address implements USAddressFace {

	private static final long serialVersionUID = -1794367604524883716L;

	private String state;

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}
}
