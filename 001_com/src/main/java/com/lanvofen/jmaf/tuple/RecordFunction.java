/*
 * Computes a value by applying a Function to fields read from several records, pairing args[i]
 * with fields[i]. Its convenience constructors build the one-element or two-element arrays for
 * unary and binary functions. When Debug.parametersChecked is set, construction requires a
 * non-null function and both arrays to be as long as the function's arity. compute hands its input
 * array to function.evaluate.
 */
package com.lanvofen.jmaf.tuple;

import com.lanvofen.jmaf.lang.BinaryFunction;
import com.lanvofen.jmaf.lang.Function;
import com.lanvofen.jmaf.lang.UnaryFunction;
import com.lanvofen.util.Debug;

public final class RecordFunction
	extends RecordFunction2
{

  private Function function;

  public RecordFunction(ActiveRecord args[], ActiveField fields[], Function function)
  {
    super(args, fields);
    this.function = function;
    if(Debug.parametersChecked)
    {
      Debug.requireTrue(function != null);
      Debug.requireTrue(args.length == fields.length && args.length == function.getArity());
    }
    this.function = function;
  }

  public RecordFunction(ActiveRecord activerecord, ActiveField activefield, UnaryFunction unaryfunction)
  {
    this(new ActiveRecord[] {
      activerecord
    }, new ActiveField[] {
      activefield
    }, unaryfunction);
  }

  public RecordFunction(ActiveRecord activerecord, ActiveField activefield, ActiveRecord activerecord1, ActiveField activefield1, BinaryFunction binaryfunction)
  {
    this(new ActiveRecord[] {
      activerecord, activerecord1
    }, new ActiveField[] {
      activefield, activefield1
    }, binaryfunction);
  }

  public final Function getFunction()
  {
    return function;
  }

  protected final double compute(double ad[])
  {
    return function.evaluate(ad);
  }
}
