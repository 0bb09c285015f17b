package com.peltalor.api;

public abstract class PriceFeedFactory {
}
