package com.peltalor.api;

public class PriceFeedAddress {
}
