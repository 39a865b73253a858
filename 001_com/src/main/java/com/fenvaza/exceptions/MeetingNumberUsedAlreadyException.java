/*
 * Checked exception, a subtype of PCNGException, for a meeting number already in use; each
 * constructor passes its arguments straight up.
 */
package com.fenvaza.exceptions;

public class MeetingNumberUsedAlreadyException extends PCNGException {

	public MeetingNumberUsedAlreadyException() {
		super();
	}

	public MeetingNumberUsedAlreadyException(String message, Throwable cause) {
		super(message, cause);
	}

	public MeetingNumberUsedAlreadyException(String message) {
		super(message);
	}

	public MeetingNumberUsedAlreadyException(Throwable cause) {
		super(cause);
	}

}
