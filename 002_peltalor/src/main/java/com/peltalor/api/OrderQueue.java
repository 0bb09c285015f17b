package com.peltalor.api;

public interface OrderQueue {
}
