/*
 * Holds one shared set of authorizers and allows a write when any authorizer returns a non-null
 * reason, logging which one allowed it.
 */
package com.fenvaza.web.util.httpPut;

import java.io.File;
import java.util.HashSet;

import org.apache.log4j.Logger;

public class PutMethodAuthorizerRegistry {
	private static final Logger logger = Logger.getLogger(PutMethodAuthorizerRegistry.class);

	private static final PutMethodAuthorizerRegistry instance = new PutMethodAuthorizerRegistry();

	/**
	 * Iteration order is unspecified, so when several would allow, which one is logged can vary.
	 */
	private HashSet<PutMethodAuthorizer> putMethodAuthorizers = new HashSet<PutMethodAuthorizer>();

	public boolean isAuthorized(File file2Write) {
		for (PutMethodAuthorizer pma : putMethodAuthorizers) {
			String validReason = pma.findAuthorizedReason(file2Write);
			if (validReason != null) {
				logger.info("Writing to " + file2Write.getAbsolutePath() + " is explicitly allowed by " + pma.getName() + ", reason " + validReason);
				return true;
			}
		}

		// With no authorizers registered, every write is refused.
		return false;
	}

	public void register(PutMethodAuthorizer pma) {
		this.putMethodAuthorizers.add(pma);
	}

	public static PutMethodAuthorizerRegistry getInstance() {
		return instance;
	}
}
