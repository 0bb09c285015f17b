package com.peltalor.api;

public interface Fill {
}
