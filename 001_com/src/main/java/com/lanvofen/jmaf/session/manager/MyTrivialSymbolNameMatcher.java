/*
 * An empty SymbolNameMatcher that SessionNode creates; the node argument is ignored.
 */
package com.lanvofen.jmaf.session.manager;

final class MyTrivialSymbolNameMatcher implements SymbolNameMatcher
{
  MyTrivialSymbolNameMatcher( SessionNode node ) {}
}
