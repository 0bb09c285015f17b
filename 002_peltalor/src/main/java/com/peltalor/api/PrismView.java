package com.peltalor.api;

public interface PrismView {
}
