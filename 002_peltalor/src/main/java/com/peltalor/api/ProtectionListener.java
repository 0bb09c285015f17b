package com.peltalor.api;

public interface ProtectionListener {
}
