package com.peltalor.api;

public abstract class SessionFactory {
}
