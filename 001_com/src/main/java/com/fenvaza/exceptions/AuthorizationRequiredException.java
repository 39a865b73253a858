/*
 * Unchecked exception signalling that an action needs authorization; its four constructors just
 * pass an optional message and cause on to RuntimeException.
 */
package com.fenvaza.exceptions;

public class AuthorizationRequiredException extends RuntimeException {

	private static final long serialVersionUID = -7696369914815577194L;
	
	public AuthorizationRequiredException(){
		
	}

	public AuthorizationRequiredException(String message, Throwable cause) {
		super(message, cause);
	}

	public AuthorizationRequiredException(String message) {
		super(message);
	}

	public AuthorizationRequiredException(Throwable cause) {
		super(cause);
	}

	
	

}
