package com.peltalor.api;

public interface Option extends Tradable {
}
