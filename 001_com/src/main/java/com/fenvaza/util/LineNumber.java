/*
 * Immutable pair holding a file name and a line number.
 */
package com.fenvaza.util;

class LineNumber {
	public final String file;
	public final int lineNumber;

	public LineNumber(String file, int lineNumber) {
		this.file = file;
		this.lineNumber = lineNumber;
	}
}
