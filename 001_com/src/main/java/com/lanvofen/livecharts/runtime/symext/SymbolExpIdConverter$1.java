package com.lanvofen.livecharts.runtime.symext;

final class SymbolExpIdConverter$1 implements Runnable {
    private String symbol;
    private String[][] results;
    private SymbolExpIdConverter converter;

    SymbolExpIdConverter$1(SymbolExpIdConverter converter, String symbol, String[][] results) {
        this.converter = converter;
        this.symbol = symbol;
        this.results = results;
    }

    public final void run() {
        this.converter.onResults(this.symbol, this.results);
    }
}
