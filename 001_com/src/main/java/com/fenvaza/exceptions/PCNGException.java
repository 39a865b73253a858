/*
 * Checked base exception, so it and its subtypes must be declared or caught; each constructor just
 * forwards message and cause.
 */
package com.fenvaza.exceptions;

public class PCNGException extends Exception {

	public PCNGException() {
		super();
	}

	public PCNGException(String message, Throwable cause) {
		super(message, cause);
	}

	public PCNGException(String message) {
		super(message);
	}

	public PCNGException(Throwable cause) {
		super(cause);
	}

	private static final long serialVersionUID = -1128018812475425021L;


}
