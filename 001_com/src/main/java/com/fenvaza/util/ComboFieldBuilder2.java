package com.fenvaza.util;

import java.util.Map;

/**
 * ComboFieldBuilder for callers holding an instance: split reads what toString wrote.
 */
public class ComboFieldBuilder2 extends ComboFieldBuilder {

	public Map<String, String> split(String s) {
		return splitComboConfig(s);
	}
}
