package com.peltalor.api;

public class CancelReason {
}
