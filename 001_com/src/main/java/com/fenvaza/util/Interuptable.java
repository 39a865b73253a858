/*
 * Something that can be interrupted; the nested interface joins this with Executable.
 */
package com.fenvaza.util;

public interface Interuptable {

	void doInterupt() throws Exception;

	public interface InteruptableExecutable extends Interuptable, Executable {

	}

}
