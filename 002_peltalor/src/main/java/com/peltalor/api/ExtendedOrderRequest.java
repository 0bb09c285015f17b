package com.peltalor.api;

public class ExtendedOrderRequest {
}
