/*
 * Lets a component take an error message and report whether it has one.
 */
package com.lanvofen.livecharts.common;

public interface ErrorHighlightable
{
    public void setError(String errorMsg);
    public boolean hasError();
}
