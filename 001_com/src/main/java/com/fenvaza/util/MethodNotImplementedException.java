/*
 * Unchecked exception type with only a serialization id and the default constructor.
 */
package com.fenvaza.util;

public class MethodNotImplementedException extends RuntimeException{
	private static final long serialVersionUID = -1497557969832132569L;
	
}
