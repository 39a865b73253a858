package com.fenvaza.util;

/**
 * Default values and parsing for the primitive types, as a reflective caller needs them.
 */
public class PrimitiveDefaults {

	/**
	 * The value a field of the primitive type starts with (0, false, '\0'); null for other types.
	 */
	public static Object getDefaultValue(Class<?> type) {
		if (type == boolean.class) return Boolean.FALSE;
		if (type == char.class) return Character.valueOf('\0');
		if (type == byte.class) return Byte.valueOf((byte) 0);
		if (type == short.class) return Short.valueOf((short) 0);
		if (type == int.class) return Integer.valueOf(0);
		if (type == long.class) return Long.valueOf(0L);
		if (type == float.class) return Float.valueOf(0f);
		if (type == double.class) return Double.valueOf(0d);
		return null;
	}

	/**
	 * Parses s (trimmed) into the boxed value of the primitive or wrapper type. Bad numbers throw
	 * NumberFormatException; a char takes the first character.
	 */
	public static Object parse(Class<?> type, String s) {
		s = s.trim();
		if (type == boolean.class || type == Boolean.class) return Boolean.valueOf(s);
		if (type == char.class || type == Character.class) return Character.valueOf(s.charAt(0));
		if (type == byte.class || type == Byte.class) return Byte.valueOf(s);
		if (type == short.class || type == Short.class) return Short.valueOf(s);
		if (type == int.class || type == Integer.class) return Integer.valueOf(s);
		if (type == long.class || type == Long.class) return Long.valueOf(s);
		if (type == float.class || type == Float.class) return Float.valueOf(s);
		if (type == double.class || type == Double.class) return Double.valueOf(s);
		throw new IllegalArgumentException("Not a primitive type: " + type);
	}
}
