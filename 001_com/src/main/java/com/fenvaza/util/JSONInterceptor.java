/*
 * Presents a JSONObject as a StorageFace. Every put goes to the wrapped object and is also copied
 * into a second JSONObject, so a caller can later fetch only the pairs written through this
 * wrapper. Reads and key listing come from the wrapped object.
 */
package com.fenvaza.util;

import java.util.Set;

import net.sf.json.JSONObject;

public class JSONInterceptor<T> implements StorageFace<T> {

	private JSONObject json;

	private JSONObject intercepted;

	public JSONInterceptor(JSONObject json) {
		this.json = json;
	}

	@Override
	public void put(String key, T val) {
		json.put(key, val);

		// This stays null until the first put, so getIntercepted returns null when nothing has
		// been written.
		if (intercepted == null) {
			intercepted = new JSONObject();
		}

		intercepted.put(key, val);
	}

	@Override
	public T get(String k) {
		return (T)json.get(k);
	}

	@Override
	public Set<String> keySet() {
		return json.keySet();
	}

	public JSONObject getIntercepted() {
		return intercepted;
	}
}
