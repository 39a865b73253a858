/*
 * IOException subtype for ark data that cannot be read, so callers that catch IOException also
 * catch it; every constructor passes its arguments straight to IOException.
 */
package com.fenvaza.util.kaldi.io;

import java.io.IOException;

public class InvalidArkDataException extends IOException {
	
	private static final long serialVersionUID = 385248811285815535L;


	public InvalidArkDataException() {
		super();
	}


	public InvalidArkDataException(String message, Throwable cause) {
		super(message, cause);
	}


	public InvalidArkDataException(String message) {
		super(message);
	}


	public InvalidArkDataException(Throwable cause) {
		super(cause);
	}

}
