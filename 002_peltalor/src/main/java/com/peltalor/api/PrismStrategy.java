package com.peltalor.api;

public interface PrismStrategy extends Strategy {
}
