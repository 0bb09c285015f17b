/*
 * Four wire sides: besides buy and sell, an order or fill can be two-sided or a cross.
 */
package com.peltalor.stas;

/**
 * Side of an order or fill on the wire.
 */
public enum StasSide {
    BUY, SELL, TWO_SIDED, CROSS
}
