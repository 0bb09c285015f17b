package com.peltalor.api;

public class OrderData {
}
