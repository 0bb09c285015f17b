package com.lanvofen.livecharts.runtime.symext;

public abstract class SymbolExpIdConverter {
    public void onStart() {
    }

    public abstract void onResults(String symbol, String[][] info);
}
