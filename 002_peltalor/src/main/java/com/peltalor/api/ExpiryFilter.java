package com.peltalor.api;

public interface ExpiryFilter {
}
