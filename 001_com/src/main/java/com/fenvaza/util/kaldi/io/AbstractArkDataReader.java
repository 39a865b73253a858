/*
 * Base for readers configured from a string of the form "protocols:fields". Configuration succeeds
 * only when this reader's protocol name is in the comma-separated protocol list and there is a
 * part after the first colon. That part is split on commas and handed to doConfig. An "s" in the
 * protocol list marks the input as sorted. get finds an entry by id with a forward scan that may
 * restart once from the top.
 */
package com.fenvaza.util.kaldi.io;

import com.fenvaza.util.kaldi.io.entries.ScpEntry;
import com.fenvaza.util.kaldi.io.payload.Payload;
import com.fenvaza.util.kaldi.io.payload.PayloadParser;

import java.util.HashSet;
import java.util.Set;

public abstract class AbstractArkDataReader<T extends Payload> implements ArkDataReader<T> {

	protected static final String SUB_FIELD_SEPARATOR = ",";
	private String protocolName;
	protected Set<String> protocols;
	private boolean multiThreadOperationNow;

	public AbstractArkDataReader(String protocolName) {
		super();
		this.protocolName = protocolName;
	}

	@Override
	public boolean config(String param, PayloadParser<T> parser) throws Exception {
		// The limit of 2 splits only at the first colon, so later colons stay in the fields; e.g.
		// "scp,s:a.scp" gives protocols {scp, s} and fields ["a.scp"].
		String[] ss = param.split(ArkDataReader.FIELD_SEPARATOR_STR, 2);

		HashSet<String> protocols = new HashSet<String>();
		for (String s : ss[0].split(AbstractArkDataReader.SUB_FIELD_SEPARATOR)) {
			protocols.add(s);
		}
		if (!protocols.contains(protocolName) || ss.length < 2) {
			return false;
		}
		this.protocols = protocols;
		doConfig(ss[1].split(AbstractArkDataReader.SUB_FIELD_SEPARATOR), parser);
		return true;
	}

	protected abstract void doConfig(String[] parts, PayloadParser<T> parser)
			throws Exception;

	public ScpEntry<T> get(String uttId) throws Exception {
		return get(uttId, true);
	}

	/**
	 * First scans forward from the current position. If the id is not found, it closes the reader
	 * and scans once more, which reaches earlier entries only for readers whose next() reopens
	 * after close.
	 */
	private ScpEntry<T> get(String uttId, boolean firstTry) throws Exception {
		ScpEntry<T> next;
		while ((next = next()) != null) {
			if (uttId.equals(next.getUttId())) {
				return next;
			}
		}
		if (firstTry) {
			this.close();
			log("WARN: unable to find scp entry for " + uttId
					+ ". Close and try find it from beginning.");
			return get(uttId, false);
		}

		log("Error: unable to find scp entry for " + uttId);
		return null;
	}

	protected void log(String s) {
		System.err.println(s);
	}

	@Override
	public boolean isSorted() {
		return protocols != null && protocols.contains("s");
	}

	@Override
	public String getProtocolName() {
		return protocolName;
	}

	@Override
	public void setMultiThreadOperationsNow(
			boolean multiThreadOperationFromNow) {
		// Only records the flag; subclasses decide what to do with it.
		this.multiThreadOperationNow = multiThreadOperationFromNow;
	}

	public boolean isMultiThreadOperationNow() {
		return multiThreadOperationNow;
	}
}
