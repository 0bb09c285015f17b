/*
 * Two categories of symbol action: general ones and trade ones.
 */
package com.lanvofen.livecharts.runtime.symbolactions;

public enum SymbolActionType
{
    GENERAL, TRADE;
}
