package com.fenvaza.util;

/**
 * Callback for walking a tree; returning false stops the recursion.
 */
public interface TreeVisitor<T>
{
	/**
	 * @return true to continue the tree recursion
	 */
	public boolean visit(int level, T t) throws Exception;

}
