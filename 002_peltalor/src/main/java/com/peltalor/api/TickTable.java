package com.peltalor.api;

public interface TickTable {
}
