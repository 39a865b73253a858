/*
 * Unchecked exception signalling that a needed resource is short; each constructor only forwards
 * an optional message and cause to RuntimeException.
 */
package com.fenvaza.exceptions;

public class InsufficientResourceException extends RuntimeException {

	private static final long serialVersionUID = 3588974496755082087L;
	
	public InsufficientResourceException(){
		
	}

	public InsufficientResourceException(String message, Throwable cause) {
		super(message, cause);
	}

	public InsufficientResourceException(String message) {
		super(message);
	}

	public InsufficientResourceException(Throwable cause) {
		super(cause);
	}

}
