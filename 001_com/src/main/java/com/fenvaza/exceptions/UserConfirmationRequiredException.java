/*
 * Unchecked exception with only the implicit no-argument constructor, so it carries no message.
 */
package com.fenvaza.exceptions;

public class UserConfirmationRequiredException extends RuntimeException{
	
	private static final long serialVersionUID = -1169373120904137144L;

}
