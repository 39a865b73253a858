package com.fenvaza.util;

import java.io.Serializable;

/**
 * Told when an event fires: the event source and the parameter it was fired for.
 */
public interface Listener<S, P> extends Serializable {
	public void fired(S src, P param) throws Exception;

	/**
	 * A listener that says how it is to be fired: once only, and/or at once instead of batched.
	 */
	public interface ListenerEx<S, P> extends Listener<S, P> {
		public boolean isOneTimeOnly();

		public boolean isSynchronized();
	}
}
