package com.peltalor.api;

public interface CancelRequest {
}
