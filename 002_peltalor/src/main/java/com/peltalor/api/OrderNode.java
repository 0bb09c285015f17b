package com.peltalor.api;

public interface OrderNode {
}
