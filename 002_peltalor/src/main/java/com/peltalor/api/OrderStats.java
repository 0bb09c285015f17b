package com.peltalor.api;

public interface OrderStats {
}
