package com.fenvaza.businessobjects;

/**
 * A postal address of a person (see PersonBO.addAddress).
 */
public class Address extends AbstractBO {

	private static final long serialVersionUID = 6627012938170247115L;

	private String addressName;
	private String addressLine1;
	private String addressLine2;
	private String city;
	private String zipCode;
	private String countryCode;

	public void setAddressName(String addressName) {
		this.addressName = addressName;
	}

	public String getAddressLine1() {
		return addressLine1;
	}

	public void setAddressLine1(String addressLine1) {
		this.addressLine1 = addressLine1;
	}

	public String getAddressLine2() {
		return addressLine2;
	}

	public void setAddressLine2(String addressLine2) {
		this.addressLine2 = addressLine2;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getZipCode() {
		return zipCode;
	}

	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}
}
