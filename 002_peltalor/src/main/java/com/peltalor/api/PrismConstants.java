package com.peltalor.api;

public interface PrismConstants {
}
