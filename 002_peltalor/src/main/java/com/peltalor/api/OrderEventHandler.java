package com.peltalor.api;

public interface OrderEventHandler {
}
