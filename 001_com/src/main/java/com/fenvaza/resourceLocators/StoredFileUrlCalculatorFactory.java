/*
 * Builds a StoredFileUrlCalculator for a given relative resource path.
 */
package com.fenvaza.resourceLocators;

public interface StoredFileUrlCalculatorFactory {
	StoredFileUrlCalculator make(String relativePath) throws Exception;
}
