package com.peltalor.api;

public class ChildOrderRequest {
}
