package com.peltalor.api;

public interface SessionInfo {
}
