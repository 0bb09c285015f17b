package com.peltalor.api;

public class OrderAttributes {
}
