package com.peltalor.api;

public interface StopGroup {
}
