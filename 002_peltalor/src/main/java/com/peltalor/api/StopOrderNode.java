package com.peltalor.api;

public interface StopOrderNode extends OrderNode {
}
