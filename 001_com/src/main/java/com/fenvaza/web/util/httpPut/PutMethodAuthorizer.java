/*
 * Checks whether a given file may be written, naming the reason.
 */
package com.fenvaza.web.util.httpPut;

import java.io.File;

public interface PutMethodAuthorizer {
	String getName();
	
	String findAuthorizedReason(File file2Write);
}
