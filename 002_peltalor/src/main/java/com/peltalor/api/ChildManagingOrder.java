package com.peltalor.api;

public interface ChildManagingOrder {
}
