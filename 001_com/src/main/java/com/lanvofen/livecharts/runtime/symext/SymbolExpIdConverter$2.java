package com.lanvofen.livecharts.runtime.symext;

final class SymbolExpIdConverter$2 implements Runnable {
    private String symbol;
    private SymbolExpIdConverter converter;

    SymbolExpIdConverter$2(SymbolExpIdConverter converter, String symbol) {
        this.converter = converter;
        this.symbol = symbol;
    }

    public final void run() {
        this.converter.onResults(this.symbol, null);
    }
}
