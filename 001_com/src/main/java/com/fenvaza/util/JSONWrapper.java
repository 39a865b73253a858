/*
 * Presents a JSONObject as an untyped StorageFace. Writes pass straight through, and reads are
 * converted so that callers get back strings or lists rather than JSON types.
 */
package com.fenvaza.util;

import java.util.ArrayList;
import java.util.Set;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class JSONWrapper implements StorageFace {

	private JSONObject json;

	public JSONWrapper(JSONObject json) {
		this.json = json;
	}

	@Override
	public void put(String key, Object val) {
		json.put(key, val);
	}

	@Override
	public Object get(String k) {
		return convert(json.get(k));
	}

	/**
	 * JSONArray becomes an ArrayList with each element converted in turn, and any other value
	 * becomes its toString text. So [1,[2]] comes back as a list holding "1" and a list holding
	 * "2".
	 */
	private Object convert(Object o) {
		if (o == null) {
			return null;
		}

		if (o instanceof JSONArray) {
			ArrayList<Object> al = new ArrayList<Object>();
			JSONArray ja = (JSONArray)o;

			for (int i = 0; i < ja.size(); i++) {
				al.add(convert(ja.get(i)));
			}
			return al;
		}
		else {
			return o.toString();
		}
	}

	@Override
	public Set<String> keySet() {
		return json.keySet();
	}

}
