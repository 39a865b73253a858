package com.fenvaza.crypto;

import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * global memory singleton map of cryptoworkers {@link CryptoWorker}. Allows simple coupling between programs.
 */
public class CryptoWorkerRegistra {

	private static final Logger logger = Logger.getLogger(CryptoWorkerRegistra.class);
	private final static CryptoWorkerRegistra instance = new CryptoWorkerRegistra();

	public static final String WELL_KNOWN_MASTER_ENCRYPTION = "MasterEncryption";

	private HashMap<String, CryptoWorker> workers = new HashMap<String, CryptoWorker>();

	private CryptoWorkerRegistra() {
	}

	/**
	 * register the worker. If there already is a crypto worker
	 * registered, a {@link RuntimeException} is thrown. You might want to
	 * register a new one after cleanup.
	 * 
	 * @param name
	 * @param w
	 */
	public void register(String name, CryptoWorker w) {
		CryptoWorker old = replace(name, w);
		if (old != null)
			throw new RuntimeException(
					"Registering a new " + name + " CryptoWorker, while there is one already. " + "This might be intended if this is on a slave.");
	}

	/**
	 * unsafe replace, it does not care about code logic and callers of
	 * {@link #register(String, CryptoWorker)} may inadvertently
	 * replace a new {@link CryptoWorker}.
	 * 
	 * @param name
	 * @param w
	 * @return old CryptoWorker instance. null if it was previously not
	 *         available.
	 */
	public CryptoWorker replace(String name, CryptoWorker w) {
		logger.warn("Registering crypto worker: " + name);
		return workers.put(name, w);
	}

	public CryptoWorker get(String workerName) {
		return workers.get(workerName);
	}

	public static CryptoWorkerRegistra getInstance() {
		return instance;
	}

	public static CryptoWorkerChain masterEncryption() {
		return (CryptoWorkerChain) getInstance().get(WELL_KNOWN_MASTER_ENCRYPTION);
	}
}
