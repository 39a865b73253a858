/*
 * Contract for readers that yield entries one at a time until next returns null. Each reader is
 * built from a protocol string, can be closed, and can be duplicated with createNew. Factory
 * creates a reader from a parameter string by trying each registered reader class until one
 * accepts the configuration.
 */
package com.fenvaza.util.kaldi.io;

import com.fenvaza.util.kaldi.io.entries.ScpEntry;
import com.fenvaza.util.kaldi.io.payload.Payload;
import com.fenvaza.util.kaldi.io.payload.PayloadParser;

import java.io.IOException;
import java.util.HashSet;

public interface ArkDataReader<T extends Payload> {
	public static final String FIELD_SEPARATOR_STR = ":";
	/**
	 * The separator as a byte, encoded with the platform default charset.
	 */
	public static final byte FIELD_SEPARATOR = ":".getBytes()[0];

	boolean config(String param, PayloadParser<T> parser) throws Exception;

	ScpEntry<T> next() throws Exception;

	void close() throws IOException;

	ArkDataReader<T> createNew() throws Exception;

	String toProtcolString();

	String getProtocolName();

	boolean isSorted();

	void setMultiThreadOperationsNow(boolean multiThreadOperationFromNow);

	long lastModified();

	public static class Factory<F extends Payload> {
		public static final Factory instance = new Factory();
		private HashSet<Class<? extends ArkDataReader<F>>> readers = new HashSet<Class<? extends ArkDataReader<F>>>();

		public void register(Class<? extends ArkDataReader> readerClass) {
			readers.add((Class) readerClass);
		}

		/**
		 * Each candidate is built with its no-arg constructor. The set is a HashSet, so if more
		 * than one class accepts the parameter, which one wins is unspecified. If none accepts it,
		 * a RuntimeException is thrown.
		 */
		public ArkDataReader<F> create(String param, PayloadParser<F> parser)
				throws Exception {
			for (Class<? extends ArkDataReader<F>> dpc : readers) {
				ArkDataReader<F> dp = dpc.newInstance();
				if (dp.config(param, parser)) {
					return dp;
				}
			}
			throw new RuntimeException("Unable to parse param to ark reader: "
					+ param);
		}

		private Factory() {
			register(SizesArkDataReader.class);
			register(UnifiedArkDataReader.class);
			register(ScpArkDataReader.class);
		}
	}

}
