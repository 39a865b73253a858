package com.fenvaza.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;

/**
 * Base64 text for bytes and for serialized objects, on top of java.util.Base64. Decoding skips
 * line breaks and other characters outside the Base64 alphabet, as in PEM or SSH key text.
 */
public class Base64 {

	public static String encodeBytes(byte[] bytes) {
		return java.util.Base64.getEncoder().encodeToString(bytes);
	}

	public static byte[] decode(String s) {
		return java.util.Base64.getMimeDecoder().decode(s.getBytes(StandardCharsets.US_ASCII));
	}

	public static String encodeObject(Serializable obj) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(baos);
		oos.writeObject(obj);
		oos.close();
		return encodeBytes(baos.toByteArray());
	}

	public static Object decodeToObject(String s) throws IOException, ClassNotFoundException {
		return decodeToObject(s, null);
	}

	/**
	 * A class that the filter refuses throws InvalidClassException; a null filter reads any class.
	 */
	public static Object decodeToObject(String s, ObjectInputFilter filter) throws IOException, ClassNotFoundException {
		ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(decode(s)));
		try {
			if (filter != null) {
				ois.setObjectInputFilter(filter);
			}
			return ois.readObject();
		} finally {
			ois.close();
		}
	}
}
