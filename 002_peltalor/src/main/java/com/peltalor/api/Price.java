package com.peltalor.api;

public interface Price {
}
