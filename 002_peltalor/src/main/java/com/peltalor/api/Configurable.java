package com.peltalor.api;

public interface Configurable {
}
