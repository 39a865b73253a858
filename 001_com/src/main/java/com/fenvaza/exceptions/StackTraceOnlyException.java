package com.fenvaza.exceptions;

/**
 * Made only to record where a call came from, to be logged as a stack trace; it is not an error,
 * and log watchers skip lines that name it.
 */
public class StackTraceOnlyException extends Exception {
	private static final long serialVersionUID = 1L;
}
