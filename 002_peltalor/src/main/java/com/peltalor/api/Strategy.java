package com.peltalor.api;

public interface Strategy extends Tradable {
}
