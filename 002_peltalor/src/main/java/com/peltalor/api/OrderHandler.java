package com.peltalor.api;

public interface OrderHandler {
}
