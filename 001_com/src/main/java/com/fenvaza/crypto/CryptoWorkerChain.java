package com.fenvaza.crypto;

import com.fenvaza.util.Listener;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * This crypto worker will utilize a series of other 'registered' workers to perform encryption/decryption. When
 * getting activated, it goes through the list of the sub-workers and tries the next one if the previous one fails.
 */
public class CryptoWorkerChain extends ListenableCryptoWorkerImpl implements CryptoWorker {
	private static final Logger logger = Logger.getLogger(CryptoWorkerChain.class);

	private ArrayList<CryptoWorker> chain = new ArrayList<>();

	@Override
	public String encrypt(String clear) throws Exception {
		return handle(clear, true);
	}

	@Override
	public String decrypt(String encrypted) throws Exception {
		return handle(encrypted, false);
	}

	private String handle(String input, boolean encrypt) throws Exception {
		Exception firstException = null;

		boolean firstWorker = true;

		for (CryptoWorker cw : chain) {
			try {
				if (!firstWorker) {
					logger.warn("Trying to handle encryption=" + encrypt + " task with " + cw);
				}

				firstWorker = false;

				if (encrypt) {
					return cw.encrypt(input);
				} else {
					return cw.decrypt(input);
				}
			} catch (Exception e) {
				logger.warn("Failed to use a chained cryptoWorker: " + cw, e);

				if (firstException == null) {
					firstException = e;
				}
			}
		}

		if (firstException != null)
			throw firstException;

		throw new RuntimeException("No crypto worker");
	}

	/**
	 * Appends a worker to the chain. If it is a {@link ListenableCryptoWorkerImpl}, its keys-loaded events are
	 * forwarded to the listeners of this chain.
	 *
	 * @param cw
	 * @throws Exception
	 */
	public void add(CryptoWorker cw) throws Exception {
		chain.add(cw);

		if (cw instanceof ListenableCryptoWorkerImpl) {
			((ListenableCryptoWorkerImpl) cw).addKeysLoadedListener(new Listener<Object, Object>() {
				private static final long serialVersionUID = -6864031297629039129L;

				@Override
				public void fired(Object src, Object invokedFor) throws Exception {
					tryInvokeListeners();
				}
			});
		}

		tryInvokeListeners();
	}

	@SuppressWarnings("unchecked")
	public <T extends CryptoWorker> T find(Class<T> c) {
		for (CryptoWorker cw : chain) {
			if (c.isInstance(cw))
				return (T) cw;
		}

		return null;
	}

	/**
	 * If the work chain is empty then definitely we should say we're not available. Once the work chain is not
	 * empty, we see if there is any worker available, then we are.
	 *
	 * If the work chain is not empty, but, NOT one of the workers is available, then we should say we're NOT
	 * available.
	 *
	 * @return
	 * @throws Exception
	 */
	@Override
	public boolean isAvaialble() throws Exception {
		for (CryptoWorker cw : chain) {
			if (ListenableCryptoWorker.Util.isAvailable(cw))
				return true;
		}

		return false;
	}

	public boolean isEmpty() {
		return chain.isEmpty();
	}
}
