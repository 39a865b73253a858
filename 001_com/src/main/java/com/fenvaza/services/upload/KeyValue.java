package com.fenvaza.services.upload;

import com.fenvaza.util.LabelValue;

/**
 * A custom indexed property of uploaded audio: the key is the label.
 */
public class KeyValue extends LabelValue.Impl {

	private static final long serialVersionUID = 2958203957412290645L;

	public KeyValue(String key, String value) {
		super(key, value);
	}
}
