package com.lanvofen.util;

/**
 * Interface for unary functions that may be used to convert values of one specific
 * type into values of another.
 */
public interface UnaryFunction {
  /**
   * Converts an arbitrary input value to an output value.
   */
  public Object apply(Object obj);
  }
