package com.fenvaza.crypto;

import com.fenvaza.util.Listener;

/**
 * A crypto worker that allows interested parties to listen when all keys are loaded, and
 * crypto calls will be operational.
 */
public interface ListenableCryptoWorker extends CryptoWorker {

	/**
	 * Request to be added as a listener, which is fired when
	 * this cryptoworker is loaded.
	 * 
	 * @param l
	 * @throws Exception
	 */
	public void addKeysLoadedListener(Listener<Object, Object> l) throws Exception;

	/**
	 * invoked to check if the cryptoworker is ready.
	 * 
	 * @return
	 * @throws Exception
	 */
	public boolean isAvaialble() throws Exception;

	/**
	 * contains utility methods to work with {@link CryptoWorker}s. These are
	 * methods to enable more loose coupling, without too many cycle
	 * dependencies.
	 *
	 */
	public static class Util {
		public static void addKeysLoadedListener(CryptoWorker cw, Listener<Object, Object> l) throws Exception {
			if (cw instanceof ListenableCryptoWorker) {
				((ListenableCryptoWorker) cw).addKeysLoadedListener(l);
			} else {
				// not a listenable cryptoworker -- then it is always supposed
				// to be available
				// invoke.
				l.fired(null, null);
			}
		}

		public static boolean isAvailable(CryptoWorker cw) throws Exception {
			if (cw instanceof ListenableCryptoWorker) {
				return ((ListenableCryptoWorker) cw).isAvaialble();
			} else
				return true;
		}
	}
}
