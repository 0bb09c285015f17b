/*
 * Describes a traded symbol as a ticker, an exchange and a company name. Identity is the pair of
 * symbol and exchange: equals and hashCode both ignore compName, so the same ticker on two
 * exchanges counts as two symbols, and records differing only in compName count as equal.
 */
package com.lanvofen.livecharts.sectors.model;

public final class Symbol {
    private String symbol;
    private String exchange;
    private String compName;

    public Symbol() {
    }

    public Symbol(final String symbol, final String exchange, final String compName) {
        this.symbol = symbol;
        this.exchange = exchange;
        this.compName = compName;
    }

    public final boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final Symbol symbol1 = (Symbol) o;

        if (exchange != null ? !exchange.equals(symbol1.exchange) : symbol1.exchange != null) return false;
        if (symbol != null ? !symbol.equals(symbol1.symbol) : symbol1.symbol != null) return false;

        return true;
    }

    /**
     * Combines the two identity fields as 31 * hash(symbol) + hash(exchange), with null counting
     * as 0; for example both null gives 31 * 0 + 0 = 0, and swapping the two values generally
     * changes the result.
     */
    public final int hashCode() {
        int result;
        result = (symbol != null ? symbol.hashCode() : 0);
        result = 31 * result + (exchange != null ? exchange.hashCode() : 0);
        return result;
    }

    public final String toString() {
        return "Symbol{" +
               "symbol='" + symbol + '\'' +
               ", exchange='" + exchange + '\'' +
               ", compName='" + compName + '\'' +
               '}';
    }

    public final String getSymbol() {
        return symbol;
    }

    public final void setSymbol(final String symbol) {
        this.symbol = symbol;
    }

    public final String getExchange() {
        return exchange;
    }

    public final void setExchange(final String exchange) {
        this.exchange = exchange;
    }

    public final String getCompName() {
        return compName;
    }

    public final void setCompName(final String compName) {
        this.compName = compName;
    }
}
