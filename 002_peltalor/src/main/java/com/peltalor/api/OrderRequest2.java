package com.peltalor.api;

public class OrderRequest2 {
}
