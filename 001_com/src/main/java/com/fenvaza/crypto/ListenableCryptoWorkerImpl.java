/*
 * Keeps the keys-loaded listeners for a worker. A listener added after the worker is already
 * available fires at once. Subclasses call tryInvokeListeners once their keys are in; it fires
 * every registered listener and returns whether it did.
 */
package com.fenvaza.crypto;

import com.fenvaza.util.Listener;

import java.util.ArrayList;
import java.util.List;

public abstract class ListenableCryptoWorkerImpl implements ListenableCryptoWorker {
	private List<Listener<Object, Object>> readyEventListeners = new ArrayList<Listener<Object, Object>>();

	@Override
	public void addKeysLoadedListener(Listener<Object, Object> l) throws Exception {
		readyEventListeners.add(l);
		if (isAvaialble()) {
			// already available, invoke now
			l.fired(null, null);
		}
	}

	protected boolean tryInvokeListeners() throws Exception {
		if (!isAvaialble())
			return false;

		for (Listener<Object, Object> l : readyEventListeners) {
			l.fired(null, null);
		}

		return true;
	}

}
