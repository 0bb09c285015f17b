package com.peltalor.api;

public interface Strategy2 extends Strategy {
}
