package com.peltalor.api;

public interface StoppableOrder {
}
