package com.peltalor.api;

public interface SpecialPrice extends Price {
}
