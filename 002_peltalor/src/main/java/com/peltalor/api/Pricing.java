package com.peltalor.api;

public interface Pricing {
}
