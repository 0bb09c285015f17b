package com.peltalor.api;

public interface PriceFormat {
}
