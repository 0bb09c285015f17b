package com.peltalor.api;

public interface OrderActionReason {
}
