/*
 * Unchecked exception that declares no message or fields of its own.
 */
package com.fenvaza.util;

public class ServiceTemporarilyUnavailableException extends RuntimeException {
	private static final long serialVersionUID = -6240741554561895262L;
}
