/*
 * Declares nothing; it is used as the third parameter type of the fallback proxy constructors.
 */
package com.lanvofen.jmaf.session.manager;

public interface SymbolNameMatcher
{
}
