/*
 * Base for writers configured from "p1,p2:file1;file2". The i-th protocol is paired with the i-th
 * file, and the whole map goes to doConfig once at least one protocol matches a name this writer
 * registered.
 */
package com.fenvaza.util.kaldi.io;

import com.fenvaza.util.kaldi.io.payload.Payload;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class AbstractArkDataWriter<T extends Payload> implements
		ArkDataWriter<T> {

	private Set<String> protocolNames = new HashSet<String>();

	public AbstractArkDataWriter(String protocolName) {
		super();
		addProtocol(protocolName);
	}

	protected void addProtocol(String s) {
		protocolNames.add(s);
	}

	@Override
	public boolean config(String param) throws Exception {
		// format: protocol1,protocol2:file1;file2
		int i = param.indexOf(ArkDataReader.FIELD_SEPARATOR_STR);
		if (i < 0) {
			return false;
		}
		String protocolStr = param.substring(0, i);
		String[] protocols = protocolStr.split(",");
		// With fewer files than protocols, the pairing loop below throws
		// ArrayIndexOutOfBoundsException; extra files are ignored.
		String[] files = param.substring(i+1)
		        .split(";");
		
		boolean matched = false;
		for (String p : protocols) {
			if (protocolNames.contains(p)) {
				matched = true;
			}
		}
		if (!matched) {
			return false;
		}
		HashMap<String, String> m = new HashMap<String, String>();
		for (i = 0; i < protocols.length; i++) {
			// Unmatched protocols are passed through too; e.g. "a,b:x;y" gives {a=x, b=y}.
			m.put(protocols[i], files[i]);
		}
		
		this.doConfig(m);
		return true;
	}

	protected abstract void doConfig(Map<String, String> protocolFiles)throws Exception;
}
