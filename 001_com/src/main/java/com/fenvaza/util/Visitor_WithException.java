package com.fenvaza.util;

/**
 * A generic visitor with an exception capability.
 * 
 * A visitor is a class which does work on behalf of the algorithm. The visitor
 * is called for each element in the result.
 * 
 * @param <T>
 */
public interface Visitor_WithException<T> {

  /**
   * Performs an operation on an instance.
   * @param instance
   *          the object instance
   * @return true to continue with the iteration, false to stop
   * @exception Exception
   *              on error
   */
  boolean visit(T instance) throws Exception;

}
