/*
 * Holds one value, notifies registered listeners before each real change and keeps a history of
 * earlier non-null values.
 */
package com.fenvaza.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class FieldListenerRegistra<T> {

	private HashSet<FieldListener<T>> registra = new HashSet<FieldListener<T>>();

	private T val;

	private ArrayList<T> oldValues = new ArrayList<T>();

	public void register(FieldListener<T> lis) {

		registra.add(lis);

	}

	public void remove(FieldListener<T> lis) {

		registra.remove(lis);

	}

	public void set(T newVal) {

		// The same reference, including both being null, is not a change; otherwise a null-safe
		// equals decides.
		if (val == newVal) return;

		boolean changed = false;

		if (val == null) {

			if (newVal != null) {

				changed = true;

			}

		} else {

			if (!val.equals(newVal)) {

				changed = true;

			}

		}

		if (changed) {

			for (FieldListener<T> lis : registra) {

				// Listeners run before val is replaced, so get() still returns the old value
				// inside pre; the HashSet gives no call order.
				lis.pre(val, newVal);

			}

			if (val != null) {

				oldValues.add(val);

			}

			val = newVal;

		}

	}

	public T get() {

		return val;

	}

	public List<T> getOldValues() {

		return oldValues;

	}

	public T getLastNonNull() {

		if (val != null) {

			return val;

		}

		// Precondition: some non-null value was set earlier, since otherwise the history is empty
		// and this index is -1.
		return oldValues.get(oldValues.size()-1);

	}



}
