package com.fenvaza.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

/**
 * Command line options set on objects: "-name value" calls setName(value) on the first given
 * object with such a public one-argument setter, the value converted to the setter's type
 * (a String setter is preferred when there are several). "-name" alone calls a public no-argument
 * method name() when there is no setter. A lone "-" is an argument, not an option.
 */
public class CommandLineParameter {

	/**
	 * Returns the arguments that are not options, in order. An option no object takes, or a
	 * setter option without its value, throws IllegalArgumentException.
	 */
	public static String[] parseParam2Obj(String[] args, Object... objs) throws Exception {
		ArrayList<String> rest = new ArrayList<String>();
		if (args == null) {
			return new String[0];
		}
		for (int i = 0; i < args.length; i++) {
			String arg = args[i];
			if (!arg.startsWith("-") || arg.length() == 1) {
				rest.add(arg);
				continue;
			}
			String name = arg.substring(1);
			String setterName = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
			boolean done = false;
			for (Object o : objs) {
				Method setter = findMethod(o, setterName, 1);
				if (setter != null) {
					if (i + 1 >= args.length) {
						throw new IllegalArgumentException("Option " + arg + " needs a value");
					}
					Class<?> type = setter.getParameterTypes()[0];
					String value = args[++i];
					invoke(setter, o, type == String.class ? value : PrimitiveDefaults.parse(type, value));
					done = true;
					break;
				}
				Method action = findMethod(o, name, 0);
				if (action != null) {
					invoke(action, o);
					done = true;
					break;
				}
			}
			if (!done) {
				throw new IllegalArgumentException("Unknown option " + arg);
			}
		}
		return rest.toArray(new String[rest.size()]);
	}

	/** Calls m, throwing what m throws (a bad value, say) rather than a reflection wrapper. */
	private static void invoke(Method m, Object o, Object... params) throws Exception {
		try {
			m.invoke(o, params);
		} catch (InvocationTargetException e) {
			throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
		}
	}

	/** A public instance method of that name and argument count; with one argument, String first. */
	private static Method findMethod(Object o, String name, int argCount) {
		Method found = null;
		for (Method m : o.getClass().getMethods()) {
			if (m.getName().equals(name) && m.getParameterTypes().length == argCount
					&& !Modifier.isStatic(m.getModifiers())) {
				if (argCount == 0 || m.getParameterTypes()[0] == String.class) {
					return m;
				}
				found = m;
			}
		}
		return found;
	}
}
