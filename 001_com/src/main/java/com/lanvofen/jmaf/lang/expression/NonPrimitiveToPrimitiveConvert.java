/*
 * Implicit converter that declares the argument and return classes given at construction but
 * returns the argument object unchanged. It reports that its result needs no disposal.
 */
package com.lanvofen.jmaf.lang.expression;

final class NonPrimitiveToPrimitiveConvert implements ImplicitConvertFunction {
    private Class argumentType;
    private Class returnType;
    
    public NonPrimitiveToPrimitiveConvert(Class argumentType, Class returnType) {
        this.argumentType = argumentType;
        this.returnType = returnType;
    }
    
    public Class getArgumentType() {
        return argumentType;
    }
    
    public Class getReturnType() {
        return returnType;
    }
    
    public boolean needsDispose() {
        return false;
    }
    
    public Object convert(Object arg) {
        return arg;
    }        
}
