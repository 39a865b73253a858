package com.fenvaza.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * A CryptoWorkerChain registered in CryptoWorkerRegistra hands work to its workers in turn.
 */
public class CryptoWorkerChainTest {

	/** Reverses the text; fails until loaded when it is told to. */
	static class ReversingWorker extends ListenableCryptoWorkerImpl {
		boolean loaded;

		@Override
		public String encrypt(String clear) throws Exception {
			if (!loaded)
				throw new IllegalStateException("not loaded");
			return new StringBuilder(clear).reverse().toString();
		}

		@Override
		public String decrypt(String encrypted) throws Exception {
			return encrypt(encrypted);
		}

		@Override
		public boolean isAvaialble() throws Exception {
			return loaded;
		}

		void load() throws Exception {
			loaded = true;
			tryInvokeListeners();
		}
	}

	@Test
	public void chainUsesRegisteredWorkersInTurn() throws Exception {
		CryptoWorkerChain chain = new CryptoWorkerChain();
		CryptoWorkerRegistra.getInstance().replace(CryptoWorkerRegistra.WELL_KNOWN_MASTER_ENCRYPTION, chain);
		assertSame(chain, CryptoWorkerRegistra.masterEncryption());
		try {
			CryptoWorkerRegistra.getInstance().register(CryptoWorkerRegistra.WELL_KNOWN_MASTER_ENCRYPTION, chain);
			fail("registered twice");
		} catch (RuntimeException expected) {
		}
		try {
			chain.encrypt("abc");
			fail("empty chain worked");
		} catch (RuntimeException expected) {
			assertEquals("No crypto worker", expected.getMessage());
		}

		final List<String> fired = new ArrayList<String>();
		chain.addKeysLoadedListener((src, invokedFor) -> fired.add("loaded"));
		ReversingWorker first = new ReversingWorker();
		ReversingWorker second = new ReversingWorker();
		chain.add(first);
		chain.add(second);
		assertFalse(chain.isAvaialble());
		try {
			chain.encrypt("abc");
			fail("no worker is loaded");
		} catch (IllegalStateException expected) {
		}

		// the second worker answers while the first still fails; its loading reaches the chain's listeners
		second.load();
		assertEquals("[loaded]", fired.toString());
		assertTrue(chain.isAvaialble());
		assertEquals("cba", CryptoWorkerRegistra.masterEncryption().encrypt("abc"));
		assertEquals("abc", chain.decrypt("cba"));
		assertSame(first, chain.find(ReversingWorker.class));
	}
}
