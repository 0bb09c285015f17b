package com.peltalor.api;

public interface Basket extends Tradable {
}
