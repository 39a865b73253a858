/*
 * Replayable stream step whose byte length contributes to the position sum.
 */
package com.fenvaza.resourceLocators;

import java.io.InputStream;

interface StreamOperation{
	void rePositionStream( InputStream stream ) throws Exception;
	long getLengthInBytes();
}
