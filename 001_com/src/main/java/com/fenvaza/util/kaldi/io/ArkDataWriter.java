/*
 * Contract for a writer that is configured from a string, takes entries one at a time through
 * write, and is closed when done; the Factory singleton starts with one registered writer class.
 */
package com.fenvaza.util.kaldi.io;

import com.fenvaza.util.Configurable;
import com.fenvaza.util.CreationFactory;
import com.fenvaza.util.closers.Closeable;
import com.fenvaza.util.kaldi.io.entries.ScpEntry;
import com.fenvaza.util.kaldi.io.payload.Payload;

public interface ArkDataWriter<T extends Payload> extends Configurable,
		Closeable {
	void write(ScpEntry<T> entry) throws Exception;

	public static class Factory extends CreationFactory<ArkDataWriter> {
		public static final Factory instance = new Factory();

		private Factory() {
			register(UnifiedArkDataWriter.class);
		}
	}
}
