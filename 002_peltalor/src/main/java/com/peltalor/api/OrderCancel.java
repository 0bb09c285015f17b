package com.peltalor.api;

public interface OrderCancel {
}
