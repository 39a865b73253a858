package com.fenvaza.util;

import java.beans.PropertyDescriptor;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.PropertyUtils;

public class BeanUtils2 {

	/**
	 * The bean's readable properties as strings, "class" left out. With onlyRestorable, only the
	 * properties that BeanUtils.populate can set back from the string are kept: writable, not
	 * null, and of a primitive, wrapper or String type.
	 */
	public static Map<String, String> describe(Object bean, boolean onlyRestorable) throws Exception {
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (PropertyDescriptor pd : PropertyUtils.getPropertyDescriptors(bean)) {
			String name = pd.getName();
			if ("class".equals(name) || pd.getReadMethod() == null) {
				continue;
			}
			if (onlyRestorable) {
				Class<?> type = pd.getPropertyType();
				boolean simple = type != null && (type.isPrimitive() || type == String.class
						|| Number.class.isAssignableFrom(type) || type == Boolean.class || type == Character.class);
				if (!simple || pd.getWriteMethod() == null || PropertyUtils.getProperty(bean, name) == null) {
					continue;
				}
			}
			m.put(name, BeanUtils.getProperty(bean, name));
		}
		return m;
	}
}
