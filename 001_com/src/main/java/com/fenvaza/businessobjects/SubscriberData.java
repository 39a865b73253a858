package com.fenvaza.businessobjects;

/**
 * One entry of data a subscriber keeps under a SubscriberDataType: the value itself and its
 * custom attributes as JSON text (see SubscriberDataUtils).
 */
public class SubscriberData extends AbstractBO {

	private static final long serialVersionUID = 3870412298710935513L;

	private String dataValue;

	private String customAttrs;

	public SubscriberData(String dataValue) {
		this.dataValue = dataValue;
	}

	public String getDataValue() {
		return dataValue;
	}

	public String getCustomAttrs() {
		return customAttrs;
	}

	public void setCustomAttrs(String customAttrs) {
		this.customAttrs = customAttrs;
	}
}
