package com.peltalor.api;

public interface OrderValidator {
}
