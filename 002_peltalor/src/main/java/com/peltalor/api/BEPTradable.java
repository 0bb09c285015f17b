package com.peltalor.api;

public interface BEPTradable extends Tradable {
}
