/*
 * Answers whether an action should be performed for the given object.
 */
package com.fenvaza.util;

public interface DecisionMaker<T>
{
	boolean isShouldPerform(T obj) throws Exception;
}
